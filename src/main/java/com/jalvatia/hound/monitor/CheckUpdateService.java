/*
 * A timer wakes every hour and checks whether a day has passed since the last update check. If so,
 * it sends pending reports and asks for the latest version. A differing version's url joins
 * mQueue, and a thread fetches its size. The size comes back through mHandler, which splits the
 * file into three sections that download on their own threads. Each section posts a status back.
 * When all have reported, the url leaves the queue and a finished download is reported. Other
 * processes can add urls or query the queue through the binder from onBind.
 */
package com.jalvatia.hound.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jalvatia.hound.Hound;
import com.jalvatia.hound.callback.ResultCallback;
import com.jalvatia.hound.database.CommonUtils;
import com.jalvatia.hound.database.ConfigStore;
import com.jalvatia.hound.database.DeviceInfo;
import com.jalvatia.hound.database.Logger;
import com.jalvatia.hound.exception.PBException;
import com.jalvatia.hound.request.AppInfoRequest;
import com.jalvatia.hound.response.AppUpdateResponse;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Checks for a new version once a day, downloads it in sections and reports the download.
 */
public class CheckUpdateService extends Service {

    private static final String LOG_TAG = "CheckUpdateService";
    private static final String KEY_LAST_CHECK = "lastUpdateCheck";
    /**
     * One hour is how often the timer wakes. CHECK_INTERVAL, 24 of these, is how often a check
     * really runs.
     */
    private static final long CHECK_PERIOD = 60 * 60 * 1000L;
    private static final long CHECK_INTERVAL = 24 * CHECK_PERIOD;
    private static final int SECTION_COUNT = 3;

    private Timer mTimer;
    /**
     * Holds urls that are queued or downloading. It is synchronized because binder threads,
     * request threads and the main looper all reach it, and being a set it keeps a url only once.
     */
    private final Set<String> mQueue = Collections.synchronizedSet(new HashSet<String>());
    // Status reported by each section of a url being downloaded, 0 until it reports.
    private final Map<String, int[]> mSections = new HashMap<String, int[]>();

    /**
     * All message handling, and so every use of mSections, runs on the main looper. Message 0
     * shows the notification, 4 carries a size in arg1, and 5 carries a section index in arg1 and
     * its status in arg2.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                showDownloading((String) msg.obj);
                break;
            case 4:
                startSections((String) msg.obj, msg.arg1);
                break;
            case 5:
                sectionFinished((String) msg.obj, msg.arg1, msg.arg2);
                break;
            }
        }
    };

    /**
     * Calls from other processes arrive on binder threads, which is why mQueue is synchronized.
     */
    private final ArchiveDownloadQueueStub mBinder = new ArchiveDownloadQueueStub() {
        @Override
        public void addToDownloadQueue(String url) {
            queueDownload(url);
        }

        @Override
        public boolean isAddedToDownloadQueue(String url) {
            return mQueue.contains(url);
        }

        @Override
        public int getSize() {
            return mQueue.size();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceInfo.init(this);
        mTimer = new Timer();
        // Runs once at once, then every CHECK_PERIOD.
        mTimer.schedule(new UpdateCheckTask(this), 0, CHECK_PERIOD);
    }

    @Override
    public void onDestroy() {
        // Stops further scheduled checks; section threads already started keep running.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * With a connected network and no check in the last day: sends the pending reports and asks
     * for a new version, which goes into the download queue.
     */
    void checkUpdateIfNeeded() {
        ConfigStore store = new ConfigStore(this);
        long now = System.currentTimeMillis();
        // Example: with the last check saved at time t, the timer at t+23h sees 23h < 24h and
        // returns, and at t+24h it checks. A missing key reads as 0, so the first run with a
        // network checks.
        if (!CommonUtils.isNetworkConnected(this) || now - store.getLongConfig(KEY_LAST_CHECK, 0) < CHECK_INTERVAL) {
            return;
        }
        // Saved before the request, so a failed request still waits a full day for the next try.
        store.saveLongConfig(KEY_LAST_CHECK, now);
        new FeedbackManager().sendDownloadInstalledFeedback(this);
        Hound.request(this, new AppInfoRequest(this), new ResultCallback<AppUpdateResponse>() {
            @Override
            public void onReturnSuccess(AppUpdateResponse resp) {
                if (!TextUtils.isEmpty(resp.getUrl())
                        && !resp.getVersion().equals(DeviceInfo.getInstance().getAppVersion())) {
                    queueDownload(resp.getUrl());
                }
            }

            @Override
            public void onReturnFailed(PBException e) {
                Logger.w(LOG_TAG, "update check failed: " + e);
            }
        });
    }

    /**
     * Keeps a url once and fetches its size, which starts the sections.
     */
    private void queueDownload(String url) {
        // add returns false for a url already queued, so queueing it twice starts no second
        // download.
        if (mQueue.add(url)) {
            new Thread(new PackageSizeFetcher(this, url, mHandler)).start();
        }
    }

    private static File getDownloadFile(String url) {
        return new File(ArchiveMonitorUtil.getDownloadPath(), Uri.decode(Uri.parse(url).getLastPathSegment()));
    }

    /**
     * Splits the size into sections with inclusive ends, each downloaded on its own thread.
     */
    private void startSections(String url, int size) {
        // A zero size ends the task and frees the url so it can be queued again.
        if (size == 0) {
            mQueue.remove(url);
            return;
        }
        mSections.put(url, new int[SECTION_COUNT]);
        // Example: size 10 gives sectionSize 3 and ranges 0-2, 3-5 and 6-9. The last section takes
        // the remainder.
        int sectionSize = size / SECTION_COUNT;
        for (int i = 0; i < SECTION_COUNT; i++) {
            int end = (i == SECTION_COUNT - 1) ? size - 1 : (i + 1) * sectionSize - 1;
            new Thread(new ArchiveSectionDownloader(this, url, i * sectionSize, end, i, mHandler, true)).start();
        }
    }

    private void showDownloading(String url) {
        File file = getDownloadFile(url);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id reuses LOG_TAG; creating it again with the same id adds no second
        // channel.
        nm.createNotificationChannel(new NotificationChannel(LOG_TAG, "Downloads", NotificationManager.IMPORTANCE_LOW));
        // The id comes from the file path, so a repeated notification for one file replaces the
        // earlier one.
        nm.notify(file.getAbsolutePath().hashCode(), new Notification.Builder(this, LOG_TAG)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(file.getName())
                .setContentText("downloading")
                .build());
    }

    /**
     * Once every section has reported: all done sends the download report, a failure ends the
     * task (a later queueing resumes it). Either way the url leaves the queue.
     */
    private void sectionFinished(final String url, int sectionId, int status) {
        int[] statuses = mSections.get(url);
        // With no entry, the url has already finished or never started sections, so late reports
        // are dropped.
        if (statuses == null) {
            return;
        }
        statuses[sectionId] = status;
        boolean done = true;
        // Example: [3, 0, 3] returns to wait for section 1, while [3, 2, 3] has fully reported but
        // is not done.
        for (int s : statuses) {
            if (s == 0) {
                return;
            }
            done &= (s == 3);
        }
        mSections.remove(url);
        mQueue.remove(url);
        if (!done) {
            Logger.w(LOG_TAG, "download failed: " + url);
            return;
        }
        final File file = getDownloadFile(url);
        // The report uses the network, so it leaves the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An id of 0 has FeedbackManager keep the file path's hashCode, the id of showDownloading.
                new FeedbackManager().sendDownloadFeedback(CheckUpdateService.this, file, 0, url);
            }
        }).start();
    }
}
