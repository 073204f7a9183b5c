package com.zalneno.s0undtv;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.zalneno.s0undtv.database.AppDatabase;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;

import standin.StandInService;

/**
 * MainApp as the system starts it: the library providers of the manifest are created before
 * Application.onCreate, which Robolectric does not do by itself. The network it reaches is the
 * stand-in service (stubs/service), started once and set back to its data for every application.
 */
public class TestMainApp extends MainApp {

    public static StandInService service;

    @Override
    public void onCreate() {
        try {
            if (service == null) {
                service = StandInService.start(Paths.get("stubs/service/data.json"));
            } else {
                service.reset();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        install(new ProcessLifecycleOwnerInitializer(), "com.zalneno.s0undtv.lifecycle-process");
        // The tests of one class share a JVM: drop the WorkManager, the database and the event bus
        // (with its subscribers) of an earlier test's application first.
        WorkManagerImpl.setDelegate(null);
        try {
            Field database = AppDatabase.class.getDeclaredField("instance");
            database.setAccessible(true);
            database.set(null, null);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        install(new WorkManagerInitializer(), "com.zalneno.s0undtv.workmanager-init");
        super.onCreate();
    }

    private void install(ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(this, info);
    }
}
