package com.zalneno.s0undtv;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

/**
 * MainApp as the system starts it: the library providers of the manifest are created before
 * Application.onCreate, which Robolectric does not do by itself.
 */
public class TestMainApp extends MainApp {

    @Override
    public void onCreate() {
        install(new ProcessLifecycleOwnerInitializer(), "com.zalneno.s0undtv.lifecycle-process");
        // One JVM runs many tests: drop the WorkManager of an earlier test's application first.
        WorkManagerImpl.setDelegate(null);
        install(new WorkManagerInitializer(), "com.zalneno.s0undtv.workmanager-init");
        super.onCreate();
    }

    private void install(ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(this, info);
    }
}
