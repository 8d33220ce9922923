/*
 * Robolectric tests of location tracking. They check the button path in MainActivity, which stores
 * the on flag and starts or stops TrackerService. They also check the service itself: it goes
 * foreground under its notification id, and a simulated GPS fix replaces that notification's text
 * with the coordinates.
 */
package cm.laji.mypaqs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trackingButtonTogglesService() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The first click flips the stored flag from its default false to true and starts the
        // service; the second click flips it back and stops it.
        a.findViewById(R.id.tracking).performClick();
        assertTrue(app.getSharedPreferences("tracker", 0).getBoolean("on", false));
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        a.findViewById(R.id.tracking).performClick();
        assertFalse(app.getSharedPreferences("tracker", 0).getBoolean("on", true));
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceIsForegroundAndShowsFix() {
        // Granting the permission lets requestLocationUpdates register the listener instead of
        // throwing into the empty catch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // create() then startCommand(flags 0, startId 1) runs onStartCommand, which calls
        // startForeground and requests updates.
        TrackerService s = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(s);
        assertEquals(TrackerService.ID, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isForegroundStopped());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.05);
        fix.setLongitude(9.7);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Location callbacks are posted to the main looper, so it must be idled before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(TrackerService.ID);
        // onLocationChanged joins the doubles with ", ", so latitude 4.05 and longitude 9.7 give
        // "4.05, 9.7".
        assertEquals("4.05, 9.7", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
