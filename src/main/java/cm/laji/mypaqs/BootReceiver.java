/*
 * On a broadcast, reschedules NotifyJob and restarts TrackerService if the "tracker" preferences
 * flag "on" is set. Each step swallows its own exceptions, so one failing doesn't stop the other.
 */
package cm.laji.mypaqs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Replanifie NotifyJob au demarrage.
        try { NotifyJob.schedule(ctx); } catch (Exception ignored) {}
        // La localisation (foreground service) redemarre au boot si elle etait activee.
        SharedPreferences tp = ctx.getSharedPreferences("tracker", Context.MODE_PRIVATE);
        if (tp.getBoolean("on", false)) {
            try {
                Intent si = new Intent(ctx, TrackerService.class);
                // From API 26 a service started outside the foreground must go through
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(si); else ctx.startService(si);
            } catch (Exception ignored) {}
        }
    }
}
