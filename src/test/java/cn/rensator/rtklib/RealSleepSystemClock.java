package cn.rensator.rtklib;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep sleeps, as on a device. Robolectric's only moves the clock on, so the radio's
 * receive thread, waiting for its port, would race the clock past every pending reconnect.
 * (Java: Kotlin cannot hide the inherited static sleep.)
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
