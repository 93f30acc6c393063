/*
 * Registers a real MoEService with Robolectric's shadow application, so that a later bind to that
 * component gets this service's own binder.
 */
package com.moe.pushlibrary.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;

/**
 * Under Robolectric a bindService answers with no binder unless one is registered, and MoEController's first message
 * then fails: tests (and the start) that run activities call install() first to bind MoEService as the system would.
 */
public final class MoEServiceBinding {
    /** Held as the system holds a bound service: its handler refers to it weakly. */
    private static MoEService service;

    public static void install(Application app) {
        // setupService runs the service through its creation lifecycle; each call to install
        // replaces the instance held before.
        service = Robolectric.setupService(MoEService.class);
        // The binder from onBind(null) is what every later bindService for this component name
        // receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MoEService.class), service.onBind(null));
    }
}
