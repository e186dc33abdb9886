package com.jalvatia.hound.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatia.hound.TestSupport;
import com.jalvatia.hound.database.ConfigStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The update check, download queue, sectioned download and reports, as the service and the
 * receiver join them, through the tracker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateServiceTest {

    @Rule
    public TestSupport.Tracker server = new TestSupport.Tracker();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CheckUpdateService> controller;
    private ServerSocket rangeIgnoring;

    @After
    public void tearDown() throws IOException {
        if (controller != null) {
            controller.destroy();
        }
        if (rangeIgnoring != null) {
            rangeIgnoring.close();
        }
    }

    /**
     * Answers every request with the whole body and 200, whatever its Range, after the first
     * answers that are garbled; returns the url of that file.
     */
    private String serveIgnoringRange(byte[] body, int garbled) throws IOException {
        rangeIgnoring = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            for (int n = 0; ; n++) {
                try (Socket client = rangeIgnoring.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
                            StandardCharsets.ISO_8859_1));
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    OutputStream out = client.getOutputStream();
                    String head = n < garbled ? "HTTP/1.1 garbled\r\n\r\n"
                            : "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
                    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                    out.write(n < garbled ? new byte[0] : body);
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + rangeIgnoring.getLocalPort() + "/files/" + TestSupport.NEWER_APK;
    }

    private CheckUpdateService createService() {
        controller = Robolectric.buildService(CheckUpdateService.class).create();
        return controller.get();
    }

    private long count(String prefix) {
        return server.stub.requests.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void newerVersionIsDownloadedInSectionsAndReported() throws Exception {
        File apk = TestSupport.addNewerPackage(server.packages);
        IArchiveDownloadQueue queue = ArchiveDownloadQueueStub.asInterface(createService().onBind(new Intent()));

        TestSupport.await(() -> !server.stub.events.isEmpty());
        // The size fetch, then three sections.
        assertEquals(4, count("GET /files/" + apk.getName() + " Range: bytes="));
        File downloaded = new File(ArchiveMonitorUtil.getDownloadPath(), apk.getName());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
        JSONArray events = new JSONArray(server.stub.events.get(0));
        assertEquals(FeedbackManager.EVENT_DOWNLOAD_FINISHED, events.getJSONObject(0).getInt("event"));
        assertEquals("com.jalvatia.hound", events.getJSONObject(0).getString("packagename"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(downloaded.getAbsolutePath().hashCode()));
        assertEquals(0, queue.getSize());
    }

    @Test
    public void secondCheckWithinADaySendsNothing() throws Exception {
        CheckUpdateService service = createService();
        TestSupport.await(() -> count("GET /updates/") == 1);
        service.checkUpdateIfNeeded();
        Thread.sleep(1000);
        assertEquals(1, count("GET /updates/"));

        new ConfigStore(app).saveLongConfig("lastUpdateCheck", System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        service.checkUpdateIfNeeded();
        TestSupport.await(() -> count("GET /updates/") == 2);
    }

    @Test
    public void sectionResumesFromTheCountKeptInSubConfig() throws Exception {
        File apk = TestSupport.addNewerPackage(server.packages);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String url = "http://localhost:" + server.stub.port() + "/files/" + apk.getName();
        int kept = bytes.length - 1;
        try (RandomAccessFile part = new RandomAccessFile(new File(ArchiveMonitorUtil.getDownloadPath(), apk.getName()), "rw")) {
            part.write(bytes, 0, kept);
        }
        ContentValues row = new ContentValues();
        row.put("url", url);
        row.put("sid", 0);
        row.put("downloaded", kept);
        DownloadDatabase.getInstance(app).insert(DownloadDatabase.SUBCONFIG_TABLE_NAME, null, row);

        new ArchiveSectionDownloader(app, url, 0, bytes.length - 1, 0, new Handler(Looper.getMainLooper()), false).run();
        assertEquals(1, count("GET /files/" + apk.getName() + " Range: bytes=" + kept + "-" + kept));
        assertArrayEquals(bytes, Files.readAllBytes(new File(ArchiveMonitorUtil.getDownloadPath(), apk.getName()).toPath()));
        Cursor cursor = DownloadDatabase.getInstance(app).query(DownloadDatabase.SUBCONFIG_TABLE_NAME,
                new String[] {"downloaded", "status"}, null, null, null, null, null);
        assertTrue(cursor.moveToNext());
        assertEquals(bytes.length, cursor.getInt(0));
        assertEquals(3, cursor.getInt(1));
        cursor.close();
    }

    @Test
    public void installOfTheDownloadedPackageIsReported() throws Exception {
        File apk = TestSupport.addNewerPackage(server.packages);
        assertTrue(new FeedbackManager().sendDownloadFeedback(app, apk, 0, "http://server.stub.example/files/" + apk.getName()));

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.jalvatia.hound"));
        // Robolectric registers the manifest's filter without its data scheme: the package manager
        // resolves the receiver from the manifest, and the broadcast is addressed to it.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0);
        app.sendBroadcast(added.setClassName(app, receiver.activityInfo.name));
        TestSupport.await(() -> server.stub.events.size() == 2);
        JSONArray events = new JSONArray(server.stub.events.get(1));
        assertEquals(FeedbackManager.EVENT_INSTALL_FINISHED, events.getJSONObject(0).getInt("event"));
        TestSupport.await(() -> {
            Cursor cursor = DownloadDatabase.getInstance(app).query(DownloadDatabase.STATISTIC_TABLE_NAME,
                    null, null, null, null, null, null);
            int rows = cursor.getCount();
            cursor.close();
            return rows == 0;
        });
    }

    @Test
    public void queueThroughTheServiceBinderKeepsEachUrlOnce() throws Exception {
        IArchiveDownloadQueue queue = ArchiveDownloadQueueStub.asInterface(createService().onBind(new Intent()));
        String url = "http://localhost:" + server.stub.port() + "/files/missing.apk";
        queue.addToDownloadQueue(url);
        queue.addToDownloadQueue(url);
        assertTrue(queue.isAddedToDownloadQueue(url));
        assertFalse(queue.isAddedToDownloadQueue(url + "2"));
        assertEquals(1, queue.getSize());
        TestSupport.await(() -> count("GET /files/missing.apk") == 1);
    }

    @Test
    public void sectionKeepsToItsRangeWhenTheServerSendsTheWholeFile() throws Exception {
        byte[] bytes = Files.readAllBytes(TestSupport.addNewerPackage(server.packages).toPath());
        String url = serveIgnoringRange(bytes, 0);
        new ArchiveSectionDownloader(app, url, 100, 199, 1, new Handler(Looper.getMainLooper()), false).run();
        byte[] written = Files.readAllBytes(new File(ArchiveMonitorUtil.getDownloadPath(), TestSupport.NEWER_APK).toPath());
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), Arrays.copyOfRange(written, 100, written.length));
    }

    @Test
    public void sizeFoundOnTheLastTryIsReportedOnce() throws Exception {
        List<Integer> sizes = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sizes.add(msg.arg1);
            }
        };
        new PackageSizeFetcher(app, serveIgnoringRange(new byte[1000], 3), handler).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1000), sizes);
    }

    @Test
    public void sectionThatCannotOpenItsFileReportsFailure() throws Exception {
        String url = "http://localhost:" + server.stub.port() + "/files/" + TestSupport.addNewerPackage(server.packages).getName();
        // External storage that is a plain file leaves no download folder to write in.
        ShadowEnvironment.setExternalStorageDirectory(server.newFile("storage").toPath());
        ContentValues row = new ContentValues();
        row.put("url", url);
        row.put("sid", 0);
        row.put("downloaded", 10);
        DownloadDatabase.getInstance(app).insert(DownloadDatabase.SUBCONFIG_TABLE_NAME, null, row);

        new ArchiveSectionDownloader(app, url, 0, 99, 0, new Handler(Looper.getMainLooper()), false).run();
        Cursor cursor = DownloadDatabase.getInstance(app).query(DownloadDatabase.SUBCONFIG_TABLE_NAME,
                new String[] {"status"}, null, null, null, null, null);
        assertTrue(cursor.moveToNext());
        assertEquals(2, cursor.getInt(0));
        cursor.close();
    }
}
