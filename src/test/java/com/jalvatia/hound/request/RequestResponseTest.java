package com.jalvatia.hound.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvatia.hound.response.AppUpdateResponse;
import com.jalvatia.hound.response.UploadUpdateResponse;

import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestResponseTest {

    @Test
    public void appListBodyInflatesBackToTheJson() throws Exception {
        JSONArray apps = new JSONArray("[{\"pkg\":\"com.example.a\",\"ver\":\"2.0\"},{\"pkg\":\"com.example.b\"}]");
        AppListRequest request = new AppListRequest(RuntimeEnvironment.getApplication(), apps);
        byte[] json = new InflaterInputStream(request.getEntity().getContent()).readAllBytes();
        assertEquals(apps.toString(), new String(json, "UTF-8"));
        assertNull(new AppListRequest(RuntimeEnvironment.getApplication(), null).getEntity());
    }

    @Test
    public void updateResponseReadsSizeUnderSizeof() {
        AppUpdateResponse resp = new AppUpdateResponse();
        resp.parse("{\"state\":\"1\",\"url\":\"http://h/a.apk\",\"version\":\"2.0\",\"size\":\"9\",\"sizeof\":\"1234\"}");
        assertEquals("1", resp.getState());
        assertEquals("http://h/a.apk", resp.getUrl());
        assertEquals("2.0", resp.getVersion());
        assertEquals("1234", resp.getSize());
        assertEquals("", resp.getTitle());

        AppUpdateResponse malformed = new AppUpdateResponse();
        malformed.parse("not json");
        assertEquals("0", malformed.getState());
        assertNull(malformed.getUrl());
    }

    @Test
    public void uploadResponseReadsUploadUnderUp() {
        UploadUpdateResponse resp = new UploadUpdateResponse();
        resp.parse("{\"state\":\"1\",\"upload\":\"0\",\"up\":\"1\",\"update\":\"0\"}");
        assertEquals("1", resp.getUpload());
        assertEquals("0", resp.getUpdate());

        UploadUpdateResponse empty = new UploadUpdateResponse();
        empty.parse("");
        assertEquals("0", empty.getState());
        assertNull(empty.getUpload());
    }
}
