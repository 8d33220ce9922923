/*
 * The start screen: a field for the lost-device message, buttons that run DeviceMode's actions and
 * switch location tracking, and a view of the last answer, the device state and the version.
 */
package cm.laji.mypaqs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Every button is handled here, and each click ends by redrawing the state label.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the answer of the last action, which becomes the label's first line; onClick clears it
     * first, so unlock, release and tracking leave that line empty.
     */
    private String last = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        // One listener serves all five buttons; onClick tells them apart by view id.
        for (int id : new int[]{R.id.lock, R.id.unlock, R.id.home, R.id.release, R.id.tracking})
            findViewById(id).setOnClickListener(this);
        // Outside Device Owner nothing else grants these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS}, 1);
        NotifyJob.schedule(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen; the tests show it re-pins a locked device whose pin
        // was dropped.
        DeviceMode.keepLocked(this);
        show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        last = "";
        // lock's answer begins with "ok" as owner and "setup" otherwise, per the tests; the
        // message box text goes with it.
        if (id == R.id.lock)
            last = DeviceMode.lock(this, ((EditText) findViewById(R.id.message)).getText().toString());
        else if (id == R.id.unlock) DeviceMode.unlock(this);
        else if (id == R.id.home) last = String.valueOf(DeviceMode.setHome(this, !DeviceMode.homeOn(this)));
        else if (id == R.id.release) DeviceMode.release(this);
        else track(!tracker().getBoolean("on", false));
        show();
    }

    private SharedPreferences tracker() {
        return getSharedPreferences("tracker", MODE_PRIVATE);
    }

    private void track(boolean on) {
        // The flag is written before the service call so show() right after reads the new value;
        // the boot path also reads it.
        tracker().edit().putBoolean("on", on).apply();
        Intent si = new Intent(this, TrackerService.class);
        if (!on) stopService(si);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(si); else startService(si);
    }

    /**
     * The label reads e.g. "ok", then DeviceMode.info, then "tracking: false", then "version 1.9.1
     * (34)".
     */
    private void show() {
        ((TextView) findViewById(R.id.state)).setText(last + "\n" + DeviceMode.info(this)
                + "\ntracking: " + tracker().getBoolean("on", false)
                + "\nversion " + BuildInfo.NAME + " (" + BuildInfo.CODE + ")");
    }
}
