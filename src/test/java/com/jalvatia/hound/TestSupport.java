/*
 * Shared test setup. It clears the SDK's singletons between tests, starts TrackerStub and points
 * the http.proxyHost and http.proxyPort properties at it, copies the packaged app resources in as
 * a newer package, and waits on background work while running the main looper. Tracker bundles
 * these as a JUnit rule, and Result collects what Hound.request hands its callback.
 */
package com.jalvatia.hound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvatia.hound.callback.ResultCallback;
import com.jalvatia.hound.database.DeviceInfo;
import com.jalvatia.hound.database.DurationDao;
import com.jalvatia.hound.exception.PBException;
import com.jalvatia.hound.monitor.DownloadDatabase;
import com.jalvatia.hound.net.HttpRequester;
import com.jalvatia.hound.response.BaseResponse;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackerStub;

/**
 * Helpers shared by the tests: fresh singletons, the tracker stand-in behind the proxy setting,
 * and waiting on background work while the main looper runs.
 */
public final class TestSupport {

    /** The package that the stand-in offers: the app's own manifest, packaged by aapt. */
    public static final String NEWER_APK = "com.jalvatia.hound-1.3.0.apk";

    /** The SDK's singletons outlive a Robolectric test's application: each test starts without. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {DeviceInfo.class, DurationDao.class, DownloadDatabase.class,
                HttpRequester.class}) {
            // Each listed class needs a static field named instance, or getDeclaredField throws
            // and the test fails.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The object argument is null because the field is static.
            instance.set(null, null);
        }
    }

    /** Starts the stand-in on a free port and points the platform proxy setting at it. */
    public static TrackerStub startTracker(File packages) throws Exception {
        // The port actually bound is read back through port().
        TrackerStub tracker = new TrackerStub(0, packages);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(tracker.port()));
        return tracker;
    }

    public static void stopTracker(TrackerStub tracker) {
        tracker.stop();
        // Cleared so that a later test does not route through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public static File addNewerPackage(File packages) throws Exception {
        File apk = new File(packages, NEWER_APK);
        // Needs the build's packaged resources to exist first. Copying twice into one folder
        // throws, because the target already exists.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        return apk;
    }

    /** Each test with fresh singletons, the stand-in behind the proxy setting, and Hound started. */
    public static class Tracker extends TemporaryFolder {
        public File packages;
        public TrackerStub stub;

        @Override
        protected void before() throws Throwable {
            super.before();
            // Runs before Hound.init, so init does not find the previous test's singletons.
            resetSingletons();
            packages = newFolder("packages");
            stub = startTracker(packages);
            Hound.init(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void after() {
            // The server stops before super.after deletes the folder.
            stopTracker(stub);
            super.after();
        }
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // The condition is tried before any wait, and the test fails only when it is still
            // false past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Posted main-looper work, such as the update service's handler messages, runs only
            // when the test idles the looper. The sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Keeps what Hound.request hands its callback. */
    public static class Result<T extends BaseResponse> implements ResultCallback<T> {
        /**
         * volatile because the request thread writes these fields and the test thread reads them.
         */
        public volatile T response;
        public volatile PBException error;

        @Override
        public void onReturnSuccess(T resp) {
            response = resp;
        }

        @Override
        public void onReturnFailed(PBException e) {
            error = e;
        }

        public Result<T> await() throws Exception {
            // Either field being set ends the wait. A RuntimeException thrown inside Hound.request
            // sets neither, so the wait times out.
            TestSupport.await(() -> response != null || error != null);
            return this;
        }
    }
}
