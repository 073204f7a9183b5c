/*
 * Sets AppState.wasInBackground when the process lifecycle stops; MainApp registers it with
 * ProcessLifecycleOwner, and the start callback does nothing.
 */
package com.zalneno.s0undtv;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.core.AppState;

public class AppLifeCycle implements LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onBackground() {
        AppState.wasInBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onForeground() {

    }
}
