/*
 * Foreground location service: an ongoing notification shows the last GPS fix. Without the
 * location permission it keeps running without fixes.
 */
package cm.laji.mypaqs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * MainActivity's tracking toggle starts and stops it, and onDestroy drops the location listener.
 */
public class TrackerService extends Service implements LocationListener {
    /**
     * Differs from NotifyJob's id 1, so the tracking and reminder notifications replace only
     * themselves.
     */
    static final int ID = 2;

    private LocationManager lm() {
        return (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    private Notification note(String text) {
        return NotifyJob.builder(this, "tracker").setOngoing(true).setContentText(text).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground comes first, before the location request that may fail, so a
        // startForegroundService start is always answered.
        startForeground(ID, note(getString(R.string.tracking_text)));
        try {
            // Asks for GPS fixes at most every 30000 ms, with a minimum distance of 0 metres.
            lm().requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, this);
        } catch (Exception ignored) {}
        // Asks the system to recreate the service after it is killed; the intent may then be null,
        // which this method never reads.
        return START_STICKY;
    }

    /**
     * Reposting under the same id replaces the ongoing text, e.g. "4.05, 9.7".
     */
    @Override
    public void onLocationChanged(Location l) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(ID, note(l.getLatitude() + ", " + l.getLongitude()));
    }

    // Abstract before SDK 30.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    @Override
    public void onDestroy() {
        // Unregisters the listener so no fixes arrive after the service is gone.
        lm().removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
