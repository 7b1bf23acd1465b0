/*
 * Hands Robolectric the real binders of AudioCacheService and AudioService, so code that binds to
 * them gets working instances. Call register() before the screen binds. Afterwards the tests reach
 * the same instances through the static fields.
 */
package com.mivorio.dev137436.app255822;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric answers bindService with no binder of its own: this hands the radio screen the real
 * services' binders, as the device does.
 */
final class BoundServices {
    /**
     * Set again by each register() call, so a test sees the instances its own screen bound to.
     */
    static AudioService audio;
    static AudioCacheService cache;

    static void register() {
        Application app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache binder is matched by the bind intent and the audio binder by component name
        // only.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }
}
