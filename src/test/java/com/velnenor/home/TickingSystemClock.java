package com.velnenor.home;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Test host: on a device time passes while the app works. Robolectric's paused clock stands
 * still until a test moves it, so the flix scene's animations, which repost their update at once
 * until their time is up, would never end. This clock moves on by a millisecond each time the
 * uptime is read.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class TickingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static long uptimeMillis() {
        sleep(1);
        return ShadowPausedSystemClock.uptimeMillis();
    }
}
