/*
 * On API 26 and later, each broadcast schedules RecommendationWorker to run every 30 minutes. The
 * work is unique under "Recommendations" with KEEP, so repeated broadcasts leave an already
 * scheduled job and its timing unchanged.
 */
package com.zalneno.s0undtv.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

public class RunOnInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            PeriodicWorkRequest updateWork = new PeriodicWorkRequest.Builder(RecommendationWorker.class, 30L, TimeUnit.MINUTES).build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("Recommendations", ExistingPeriodicWorkPolicy.KEEP, updateWork);
        }
    }
}
