package com.jalvatia.hound.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.jalvatia.hound.TestSupport;
import com.jalvatia.hound.request.AppInfoRequest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void dvidIsKeptInPreferencesAndLogFileAndRestoredFromEither() throws Exception {
        DeviceInfo.init(app);
        String dvid = DeviceInfo.getInstance().getDvid();
        assertEquals(40, dvid.length());
        assertEquals(1, DeviceInfo.getInstance().getInit());
        assertEquals(0, DeviceInfo.getInstance().getInit());
        // Without mounted storage the /log file lies in the cache folder.
        File log = new File(app.getCacheDir(), "log");
        assertEquals(dvid, new String(Files.readAllBytes(log.toPath())));
        ConfigStore prefs = new ConfigStore(app);

        prefs.saveStringConfig("punchboxdeviceid", "");
        TestSupport.resetSingletons();
        DeviceInfo.init(app);
        assertEquals(dvid, DeviceInfo.getInstance().getDvid());
        assertEquals(0, DeviceInfo.getInstance().getInit());
        assertEquals(dvid, prefs.getStringConfig("punchboxdeviceid", ""));

        assertTrue(log.delete());
        TestSupport.resetSingletons();
        DeviceInfo.init(app);
        assertEquals(dvid, DeviceInfo.getInstance().getDvid());
        assertEquals(dvid, new String(Files.readAllBytes(log.toPath())));
    }

    @Test
    public void commonParamsCarryDeviceAndMetaData() {
        assertEquals("?pkg=com.jalvatia.hound", new AppInfoRequest(app).getGetMethodUrl());

        DeviceInfo.init(app);
        Uri query = Uri.parse("http://tracker.example/" + new AppInfoRequest(app).getGetMethodUrl());
        assertEquals("10001", query.getQueryParameter("pid"));
        assertEquals("20002", query.getQueryParameter("cid"));
        assertEquals("1.2.0", query.getQueryParameter("ver"));
        assertEquals("com.jalvatia.hound", query.getQueryParameter("pkg"));
        assertEquals(DeviceInfo.getInstance().getDvid(), query.getQueryParameter("dvid"));
        assertEquals("1", query.getQueryParameter("init"));
        assertEquals("Android", query.getQueryParameter("dt"));
    }
}
