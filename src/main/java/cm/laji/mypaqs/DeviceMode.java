/*
 * Keeps the device pinned to this app and reports its state. Every method rebuilds its handles
 * from the Context and shares state through three things: the "kiosk" key in the "device"
 * preferences, the enabled state of the HomeAlias component, and Device Owner policies. lock sets
 * the marker and policies that locked and keepLocked check later. unlock clears them, and release
 * undoes everything before giving up ownership. Without Device Owner, lock answers "setup" and
 * setHome falls back to the system home settings.
 */
package cm.laji.mypaqs;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

// Mode kiosque et controle de l'appareil.
//  - Owner : verrouillage total (lock-task, launcher permanent, blocage de
//    la desinstallation) sans aucune confirmation.
//  - Simple application installee : l'utilisateur choisit l'app d'accueil
//    (HOME) via les reglages systeme.
final class DeviceMode {

    private DeviceMode() {}

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("device", Context.MODE_PRIVATE);
    }

    static ComponentName admin(Context c) {
        return new ComponentName(c, AdminReceiver.class);
    }

    // Alias de l'activite launcher, active ou desactive par setHome.
    static ComponentName homeAlias(Context c) {
        return new ComponentName(c.getPackageName(),
                c.getPackageName() + ".HomeAlias");
    }

    static DevicePolicyManager dpm(Context c) {
        return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Any exception while querying is reported as not owner, so callers never see it.
     */
    static boolean owner(Context c) {
        try {
            return dpm(c).isDeviceOwnerApp(c.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Requires both the marker written by lock and current ownership, so a marker left behind
     * after ownership is lost does not count as locked.
     */
    static boolean locked(Context c) {
        return "vipe".equals(sp(c).getString("kiosk", "")) && owner(c);
    }

    /**
     * Only an explicit ENABLED setting counts, so the untouched default state reads as off.
     */
    static boolean homeOn(Context c) {
        return c.getPackageManager().getComponentEnabledSetting(homeAlias(c))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    // Etat complet de l'appareil en JSON
    static String info(Activity a) {
        try {
            JSONObject o = new JSONObject();
            o.put("owner", owner(a));
            o.put("home", homeOn(a));
            o.put("kiosk", sp(a).getString("kiosk", ""));
            ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            o.put("pinned", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am != null
                    && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
            // Registering a null receiver only returns the last sticky battery broadcast, or null,
            // without keeping a registration.
            Intent bat = a.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Level is scaled to a percentage, e.g. level 45 of scale 50 gives 90; a missing
                // level gives -1.
                o.put("battery", level >= 0 ? Math.round(level * 100f / scale) : -1);
                o.put("charging", bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
            }
            o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            o.put("android", Build.VERSION.RELEASE);
            return o.toString();
        } catch (Exception e) {
            // Any JSON or system failure yields an empty object rather than a partial one.
            return "{}";
        }
    }

    // Ajoute (true) ou retire (false) l'app comme app d'accueil.
    static boolean setHome(Activity a, boolean on) {
        PackageManager pm = a.getPackageManager();
        pm.setComponentEnabledSetting(homeAlias(a),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // Clearing first removes this package's earlier HOME preference, so enabling again does
        // not stack entries and disabling leaves none.
        if (owner(a)) {
            DevicePolicyManager dpm = dpm(a);
            dpm.clearPackagePersistentPreferredActivities(admin(a), a.getPackageName());
            if (on) {
                IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
                f.addCategory(Intent.CATEGORY_HOME);
                f.addCategory(Intent.CATEGORY_DEFAULT);
                dpm.addPersistentPreferredActivity(admin(a), f, homeAlias(a));
            }
            return true;
        }
        // This is the only path that returns false: the alias is already enabled, but the user
        // still has to pick it.
        if (on) {
            // Sans owner, seul l'utilisateur choisit son lanceur via les reglages systeme.
            try {
                a.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            } catch (Exception e) {
                // If the home settings screen can't be opened, a plain chooser over HOME
                // activities is shown instead.
                a.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                        "Choose Laji Logix"));
            }
            return false; // confirmation manuelle en attente
        }
        return true;
    }

    // Verrouille l'appareil sur l'app. Renvoie "ok", "setup" ou "error:...".
    static String lock(Activity a, String lostMessage) {
        if (!owner(a)) {
            return "setup";
        }
        DevicePolicyManager dpm = dpm(a);
        ComponentName admin = admin(a);
        String pkg = a.getPackageName();
        try {
            // Permissions accordees d'office pour eviter tout popup systeme
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // As owner these are granted up front, so no runtime permission dialog appears
                // while the device is pinned.
                for (String perm : new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA}) {
                    dpm.setPermissionGrantState(admin, pkg, perm,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    dpm.setPermissionGrantState(admin, pkg,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    dpm.setPermissionGrantState(admin, pkg,
                            Manifest.permission.POST_NOTIFICATIONS,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
            dpm.setUninstallBlocked(admin, pkg, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && lostMessage != null
                    && !lostMessage.isEmpty())
                dpm.setDeviceOwnerLockScreenInfo(admin, lostMessage);
            // The package must be allowed for lock task before startLockTask, so that pinning
            // starts without asking the user.
            dpm.setLockTaskPackages(admin, new String[]{pkg});
            // Only the power menu and keyguard stay available; other lock task features are left
            // off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                dpm.setLockTaskFeatures(admin,
                        DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                                | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                dpm.setStatusBarDisabled(admin, true);
            setHome(a, true);
            // The marker is written before startLockTask, so keepLocked can restore pinning later
            // if this pinning is interrupted.
            sp(a).edit().putString("kiosk", "vipe").apply();
            a.startLockTask();
            return "ok";
        } catch (Exception e) {
            // Policies applied before the exception stay in effect; the caller only receives the
            // message.
            return "error:" + e.getMessage();
        }
    }

    static void unlock(Activity a) {
        // The marker is cleared first, so keepLocked stops re-pinning even if the calls below
        // fail.
        sp(a).edit().putString("kiosk", "").apply();
        try {
            a.stopLockTask();
        } catch (Exception ignored) {}
        if (owner(a)) {
            DevicePolicyManager dpm = dpm(a);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    dpm.setStatusBarDisabled(admin(a), false);
                // An empty list removes every package from lock task.
                dpm.setLockTaskPackages(admin(a), new String[]{});
            } catch (Exception ignored) {}
        }
    }

    // Revoque le Device Owner
    static void release(Activity a) {
        // unlock and setHome run while ownership still holds, since their owner-only steps would
        // be skipped afterwards.
        unlock(a);
        setHome(a, false);
        if (owner(a)) {
            DevicePolicyManager dpm = dpm(a);
            try {
                dpm.setUninstallBlocked(admin(a), a.getPackageName(), false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    dpm.setDeviceOwnerLockScreenInfo(admin(a), null);
            } catch (Exception ignored) {}
            try {
                // Giving up ownership comes last; after it, owner(a) is false and no further
                // policy call is possible.
                dpm.clearDeviceOwnerApp(a.getPackageName());
            } catch (Exception ignored) {}
        }
    }

    // Relance le lock-task si le systeme l'a interrompu
    static void keepLocked(Activity a) {
        if (!locked(a)) return;
        try {
            ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            // If the device is already pinned there is nothing to do. Below API 23 the state can't
            // be read, so the policy and lock task are always reapplied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am != null
                    && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE)
                return;
            dpm(a).setLockTaskPackages(admin(a), new String[]{a.getPackageName()});
            a.startLockTask();
        } catch (Exception ignored) {}
    }
}
