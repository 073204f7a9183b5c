package com.zalneno.s0undtv.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import m1.d_2;
import m1.o_2;
import m1.u_2;

public class RunOnInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Schedules RecommendationWorker every 30 minutes under the unique name
            // "Recommendations", only on API 26+, the same level updateChannels requires.
            o_2 updateWork = new o_2.a_2(RecommendationWorker.class, 30L, TimeUnit.MINUTES).a();
            u_2.d(context).c("Recommendations", d_2.KEEP, updateWork);
        }
    }
}
