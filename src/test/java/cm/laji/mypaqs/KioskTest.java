/*
 * Robolectric tests that press MainActivity's buttons and check what DeviceMode changed, through
 * shadows of the device policy, activity and package managers. The click helper returns the state
 * label, whose first line is the action's answer. The own helper must run before any action that
 * needs device-owner rights. Without it the same buttons take their fallback paths, such as the
 * "setup" answer or opening the home settings.
 */
package cm.laji.mypaqs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * JUnit makes a new test instance for each test, so every test starts from a fresh activity
     * that has been through create, start and resume, and therefore through onResume's keepLocked.
     */
    private final ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class);
    private final MainActivity a = ctl.setup().get();

    /**
     * onClick refreshes the label through show() before this returns, so the text's first line is
     * the answer of the action just clicked.
     */
    private String click(int id) {
        a.findViewById(id).performClick();
        return ((TextView) a.findViewById(R.id.state)).getText().toString();
    }

    private void own() {
        // Without this the app is not device owner, so lock answers "setup" and home falls back to
        // the settings screen.
        shadowOf(DeviceMode.dpm(a)).setDeviceOwner(DeviceMode.admin(a));
    }

    private int pinned() {
        return a.getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    /**
     * Collects the persistent preferred-activity filters this package registered; the home toggle
     * adds and removes exactly these.
     */
    private List<IntentFilter> homePreferences() {
        List<IntentFilter> filters = new ArrayList<>();
        shadowOf(a.getPackageManager()).getPersistentPreferredActivities(filters, new ArrayList<>(), a.getPackageName());
        return filters;
    }

    @Test
    public void startShowsStateAndVersion() {
        String state = ((TextView) a.findViewById(R.id.state)).getText().toString();
        // The version part comes from BuildInfo's name and code, which show() appends as "1.9.1
        // (34)".
        assertTrue(state, state.contains("\"owner\":false") && state.contains("1.9.1 (34)"));
    }

    @Test
    public void lockWithoutOwnerAnswersSetup() {
        assertTrue(click(R.id.lock).startsWith("setup\n"));
        assertEquals("", DeviceMode.sp(a).getString("kiosk", ""));
    }

    @Test
    public void lockAsOwnerPinsAndUnlockUndoes() {
        own();
        ((EditText) a.findViewById(R.id.message)).setText("Lost: call 555");
        assertTrue(click(R.id.lock).startsWith("ok\n"));
        assertTrue(DeviceMode.locked(a));
        // Any state other than NONE counts as pinned here, whether locked or pinned mode.
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, pinned());
        assertTrue(DeviceMode.dpm(a).isUninstallBlocked(DeviceMode.admin(a), a.getPackageName()));
        click(R.id.unlock);
        assertFalse(DeviceMode.locked(a));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, pinned());
    }

    @Test
    public void homeAsOwnerAddsPersistentPreference() {
        own();
        assertTrue(click(R.id.home).startsWith("true\n"));
        assertTrue(DeviceMode.homeOn(a));
        assertEquals(1, homePreferences().size());
        assertTrue(homePreferences().get(0).hasCategory(Intent.CATEGORY_HOME));
        click(R.id.home);
        assertFalse(DeviceMode.homeOn(a));
        assertTrue(homePreferences().isEmpty());
    }

    @Test
    public void homeWithoutOwnerOpensHomeSettings() {
        assertTrue(click(R.id.home).startsWith("false\n"));
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void releaseUndoesLockHomeAndUninstallBlock() {
        own();
        click(R.id.lock);
        click(R.id.release);
        assertFalse(DeviceMode.homeOn(a));
        assertEquals("", DeviceMode.sp(a).getString("kiosk", ""));
        assertFalse(DeviceMode.dpm(a).isUninstallBlocked(DeviceMode.admin(a), a.getPackageName()));
    }

    @Test
    public void resumeRepinsLockedDevice() {
        own();
        click(R.id.lock);
        // Drops the pin by hand; the pause and resume that follow run onResume, whose keepLocked
        // must restore it.
        shadowOf(a.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        ctl.pause().resume();
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, pinned());
    }

    @Test
    public void batteryIsScaledToPercentage() {
        // A level of 45 on a scale of 50 must read as 45 * 100 / 50 = 90 percent.
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertTrue(DeviceMode.info(a).contains("\"battery\":90"));
    }
}
