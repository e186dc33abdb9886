/*
 * Runs the SDK end to end inside Robolectric. It puts a newer package in a temporary folder,
 * starts the TrackerStub server behind the proxy setting, calls Hound.init and creates the update
 * service from the intent that init started. It then stores two usage durations, builds the
 * installed-package list, sends the duration, app list and update requests at once and prints each
 * answer. Last, it waits until the service's own check has downloaded the package and the server
 * has logged a report.
 */
package com.jalvatia.hound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.jalvatia.hound.database.DurationDao;
import com.jalvatia.hound.monitor.CheckUpdateService;
import com.jalvatia.hound.request.AppInfoRequest;
import com.jalvatia.hound.request.AppListRequest;
import com.jalvatia.hound.request.DurationRequest;
import com.jalvatia.hound.response.AppUpdateResponse;
import com.jalvatia.hound.response.StateResponse;
import com.jalvatia.hound.response.UploadUpdateResponse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackerStub;

/**
 * The start: an app that embeds Hound, with Robolectric as its Android host and the tracker
 * stand-in as its server. Run with: mvn -B test -Dtest=HoundExample
 */
@RunWith(RobolectricTestRunner.class)
public class HoundExample {

    @Test
    public void run() throws Exception {
        File packages = Files.createTempDirectory("hound-packages").toFile();
        TestSupport.addNewerPackage(packages);
        TrackerStub tracker = TestSupport.startTracker(packages);
        Application app = RuntimeEnvironment.getApplication();

        Hound.init(app);
        // Robolectric records startService without running it. getNextStartedService returns that
        // intent, so the service is built here and onCreate starts its timer.
        Robolectric.buildService(CheckUpdateService.class, shadowOf(app).getNextStartedService()).create();

        long now = System.currentTimeMillis();
        // The first row spans ten to five minutes ago, 300000 ms long; the second spans the last
        // two minutes, 120000 ms long.
        DurationDao.getInstance(app).insertDurationTb(now - 600000, now - 300000, 300000, 1);
        DurationDao.getInstance(app).insertDurationTb(now - 120000, now, 120000, 0);
        JSONArray apps = new JSONArray();
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            apps.put(new JSONObject().put("pkg", info.packageName).put("ver", info.versionName));
        }

        TestSupport.Result<UploadUpdateResponse> duration = new TestSupport.Result<UploadUpdateResponse>();
        TestSupport.Result<StateResponse> appList = new TestSupport.Result<StateResponse>();
        TestSupport.Result<AppUpdateResponse> update = new TestSupport.Result<AppUpdateResponse>();
        // All three run on their own threads at once, and await below runs the main looper while
        // it waits.
        Hound.request(app, new DurationRequest(app), duration);
        Hound.request(app, new AppListRequest(app, apps), appList);
        Hound.request(app, new AppInfoRequest(app), update);

        UploadUpdateResponse d = duration.await().response;
        System.out.println("duration upload: state " + d.getState() + ", up " + d.getUpload() + ", update " + d.getUpdate());
        System.out.println("app list upload: state " + appList.await().response.getState());
        AppUpdateResponse u = update.await().response;
        System.out.println("update check: state " + u.getState() + ", version " + u.getVersion() + ", size "
                + u.getSize() + ", url " + u.getUrl());
        // The service's own check finds the same update, downloads it and reports it.
        TestSupport.await(() -> !tracker.events.isEmpty());
        System.out.println("download report: " + tracker.events.get(0));
        TestSupport.stopTracker(tracker);
    }
}
