package com.velnenor.home;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Test host: on a device time passes while the app works. Robolectric's paused clock stands
 * still until a test moves it, so the flix scene's animations, which repost their update at once
 * until their time is up, would never end. This clock moves on by a millisecond each time the
 * main thread reads the uptime, quietly (the loopers waiting on the clock are not woken for it).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class TickingSystemClock extends ShadowPausedSystemClock {

    private static final Duration TICK = Duration.ofMillis(1);
    private static Method sAdvance;

    @Implementation
    protected static long uptimeMillis() {
        // Other threads read the time without moving it, so only main-thread work advances the
        // clock.
        if (!Looper.getMainLooper().isCurrentThread()) {
            return ShadowPausedSystemClock.uptimeMillis();
        }
        try {
            // Looked up once and then cached. The method is reached through reflection.
            if (sAdvance == null) {
                sAdvance = ShadowPausedSystemClock.class.getDeclaredMethod("internalAdvanceBy",
                        Duration.class);
                sAdvance.setAccessible(true);
            }
            // Advancing before the read means consecutive main-thread reads always differ by at
            // least one millisecond.
            sAdvance.invoke(null, TICK);
        } catch (ReflectiveOperationException e) {
            // If the method cannot be called, the test fails at once instead of running with a
            // clock that stands still.
            throw new IllegalStateException(e);
        }
        return ShadowPausedSystemClock.uptimeMillis();
    }
}
