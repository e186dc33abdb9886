/*
 * Drives each network job of the SDK, through Hound.request or FeedbackManager, against
 * TrackerStub. The Tracker rule gives each test fresh singletons, a package folder and the proxy
 * setting. Tests check both the replies and what the server recorded: uploaded durations and app
 * lists, the newest package offered, report events and raw request lines. Failures come from
 * pointing the proxy at a closed port or clearing the shadow connectivity manager's networks.
 */
package com.jalvatia.hound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.jalvatia.hound.constant.ApiConstants;
import com.jalvatia.hound.database.DurationDao;
import com.jalvatia.hound.exception.PBException;
import com.jalvatia.hound.monitor.DownloadDatabase;
import com.jalvatia.hound.monitor.FeedbackManager;
import com.jalvatia.hound.request.AppInfoRequest;
import com.jalvatia.hound.request.AppListRequest;
import com.jalvatia.hound.request.DurationRequest;
import com.jalvatia.hound.request.RequestBase;
import com.jalvatia.hound.response.AppUpdateResponse;
import com.jalvatia.hound.response.BaseResponse;
import com.jalvatia.hound.response.StateResponse;
import com.jalvatia.hound.response.UploadUpdateResponse;

import java.io.File;
import java.net.ServerSocket;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The network jobs, through the tracker stand-in that the proxy setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Rule
    public TestSupport.Tracker server = new TestSupport.Tracker();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Blocks, running the main looper, until the callback fires. The caller reads response or
     * error.
     */
    private static <T extends BaseResponse> TestSupport.Result<T> request(RequestBase<T> request) throws Exception {
        TestSupport.Result<T> result = new TestSupport.Result<T>();
        Hound.request(RuntimeEnvironment.getApplication(), request, result);
        return result.await();
    }

    private static void pointProxyAtClosedPort() throws Exception {
        // Binding port 0 and closing the socket leaves a port that nothing listens on, so proxied
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    @Test
    public void durationUploadReachesTheServer() throws Exception {
        TestSupport.addNewerPackage(server.packages);
        DurationDao.getInstance(app).insertDurationTb(1000, 2000, 1000, 1);
        DurationDao.getInstance(app).insertDurationTb(3000, 4000, 1000, 0);

        UploadUpdateResponse resp = request(new DurationRequest(app)).response;
        // The server must have received exactly the rows the DAO still holds, in their toString
        // form.
        assertEquals(DurationDao.getInstance(app).queryDurationTb().toString(), server.stub.durations.get(0));
        assertEquals("1", resp.getState());
        assertEquals("1", resp.getUpload());
        assertEquals("1", resp.getUpdate());
    }

    @Test
    public void appListUploadIsInflatedByTheServer() throws Exception {
        JSONArray apps = new JSONArray("[{\"pkg\":\"com.example.a\",\"ver\":\"2.0\"}]");
        StateResponse resp = request(new AppListRequest(app, apps)).response;
        assertEquals("1", resp.getState());
        // The server stores the body it inflated, so it must equal the JSON sent.
        assertEquals(apps.toString(), server.stub.appLists.get(0));
    }

    @Test
    public void updateCheckFindsTheNewestPackage() throws Exception {
        File apk = TestSupport.addNewerPackage(server.packages);
        AppUpdateResponse resp = request(new AppInfoRequest(app)).response;
        assertEquals("1", resp.getState());
        // The url must end with the server's own port and the package's files path. The failure
        // message shows the url.
        assertTrue(resp.getUrl(), resp.getUrl().endsWith(":" + server.stub.port() + "/files/" + TestSupport.NEWER_APK));
        assertEquals("1.3.0", resp.getVersion());
        // The size is a string holding the file's length in bytes.
        assertEquals(String.valueOf(apk.length()), resp.getSize());
    }

    private JSONObject event(int index) throws Exception {
        // Each recorded event is a JSON array, and the test reads its first object.
        return new JSONArray(server.stub.events.get(index)).getJSONObject(0);
    }

    /**
     * Reads the status column of every row in the download statistic table, in cursor order.
     */
    private int[] statuses() {
        Cursor cursor = DownloadDatabase.getInstance(app).query(DownloadDatabase.STATISTIC_TABLE_NAME,
                new String[] {"status"}, null, null, null, null, null);
        int[] statuses = new int[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            statuses[i] = cursor.getInt(0);
        }
        cursor.close();
        return statuses;
    }

    @Test
    public void downloadInstallPendingAndConfirmReports() throws Exception {
        File apk = TestSupport.addNewerPackage(server.packages);
        FeedbackManager feedback = new FeedbackManager();
        String url = "http://server.stub.example/files/" + apk.getName();
        // Kept so the working port can be restored after the failure step.
        String port = System.getProperty("http.proxyPort");

        // Unsent, the download is kept with status 0, and goes with the pending reports.
        pointProxyAtClosedPort();
        // Returns true even though this send cannot reach the server.
        assertTrue(feedback.sendDownloadFeedback(app, apk, 0, url));
        assertEquals(0, statuses()[0]);
        System.setProperty("http.proxyPort", port);
        // With the port restored, the row turns to status 1. A second call finds nothing pending
        // and returns false.
        assertTrue(feedback.sendDownloadInstalledFeedback(app));
        assertEquals(FeedbackManager.EVENT_DOWNLOAD_FINISHED, event(0).getInt("event"));
        assertEquals("com.jalvatia.hound", event(0).getString("packagename"));
        assertEquals(1, statuses()[0]);
        assertFalse(feedback.sendDownloadInstalledFeedback(app));

        assertTrue(feedback.sendInstallFeedback(app, "com.jalvatia.hound"));
        assertEquals(FeedbackManager.EVENT_INSTALL_FINISHED, event(1).getInt("event"));
        assertEquals(url, event(1).getString("url"));
        // The install report removes the stored row.
        assertEquals(0, statuses().length);

        assertTrue(feedback.sendDownloadFeedback(app, apk, 0, url));
        assertEquals(apk.getName(), event(2).getString("apkname"));
        // A download sent at once is stored with status 1.
        assertEquals(1, statuses()[0]);

        feedback.sendConfirmFeedback(app, true, apk.getName(), url);
        assertEquals(FeedbackManager.EVENT_DOWNLOAD_CONFIRM_CANCEL, event(3).getInt("event"));
        // Four events in all: the pending download, the install, the download and the
        // confirm-cancel.
        assertEquals(4, server.stub.events.size());
    }

    @Test
    public void requestErrorsReachTheCallback() throws Exception {
        // An empty file gives an empty body, which Hound.request turns into RETURN_NULL.
        new File(server.packages, "empty.apk").createNewFile();
        PBException empty = request(new RequestBase<StateResponse>() {
            @Override
            public String getUrl() {
                return ApiConstants.JALVATIA_SERVER_URL + "files/empty.apk";
            }

            @Override
            public Bundle getParams() {
                return null;
            }

            @Override
            public HttpEntity getEntity() {
                return null;
            }
        }).error;
        assertEquals(PBException.RETURN_NULL, empty.getErrorCode());

        pointProxyAtClosedPort();
        // A refused connection also ends as NETWORK_ERROR.
        assertEquals(PBException.NETWORK_ERROR, request(new AppInfoRequest(app)).error.getErrorCode());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        // With no network, the check fails before any request is sent.
        assertEquals(PBException.NETWORK_ERROR, request(new AppInfoRequest(app)).error.getErrorCode());
        // Only the empty.apk GET reached the server: the closed-port request never arrived, and
        // the no-network one was never sent.
        assertEquals(1, server.stub.requests.stream().filter(line -> line.startsWith("GET")).count());
    }
}
