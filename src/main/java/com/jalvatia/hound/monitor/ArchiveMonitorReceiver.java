/*
 * On a package-added broadcast, it takes the new package's name from the intent data and sends an
 * install report for it on a fresh thread.
 */
package com.jalvatia.hound.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports the install of a package that this SDK downloaded.
 */
public class ArchiveMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            return;
        }
        // The application context outlives this call, so the thread can keep using it after
        // onReceive returns.
        final Context appContext = context.getApplicationContext();
        final String packageName = intent.getData().getSchemeSpecificPart();
        // The report uses the network, so it runs off the thread that onReceive is called on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new FeedbackManager().sendInstallFeedback(appContext, packageName);
            }
        }).start();
    }
}
