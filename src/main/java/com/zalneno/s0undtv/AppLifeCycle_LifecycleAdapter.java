/*
 * Forwards lifecycle events to an AppLifeCycle by direct calls: ON_START calls onForeground and
 * ON_STOP calls onBackground, and every other event is ignored.
 */
package com.zalneno.s0undtv;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppLifeCycle_LifecycleAdapter implements GeneratedAdapter {
    final AppLifeCycle receiver;

    AppLifeCycle_LifecycleAdapter(AppLifeCycle receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // ON_ANY passes have no handler here, so they return before the event checks.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // When a logger is given, approveCall can refuse a repeat call of the same method;
            // with no logger the call always goes through.
            if (!hasLogger || logger.approveCall("onForeground", 1)) {
                receiver.onForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onBackground", 1)) {
                receiver.onBackground();
            }
            return;
        }
    }
}
