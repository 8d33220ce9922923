/*
 * Robolectric tests of the periodic notification job and the boot path. Activity creation and a
 * boot broadcast both schedule the job, and both must leave exactly one pending job. Running the
 * job must post one notification that opens MainActivity. On boot, TrackerService is restarted
 * only when the "tracker" preferences hold "on" as true.
 */
package cm.laji.mypaqs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        // Calls the receiver directly with a boot intent rather than sending a broadcast, so it
        // runs synchronously.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private void assertOnePeriodicJob() {
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Still one job after boot shows that the second schedule replaced the first under the
        // same id instead of adding one.
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(NotifyJob.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void startAndBootKeepOnePeriodicJob() {
        Robolectric.setupActivity(MainActivity.class);
        assertOnePeriodicJob();
        boot();
        assertOnePeriodicJob();
    }

    @Test
    public void runningTheJobPostsNotification() {
        // false tells the scheduler no work stays running; null params are enough because
        // onStartJob never reads them.
        assertFalse(Robolectric.setupService(NotifyJob.class).onStartJob(null));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootRestartsTrackerOnlyWhenOn() {
        boot();
        // The flag defaults to off, so a boot with no stored value must not start the tracker.
        assertNull(shadowOf(app).getNextStartedService());
        // Mode 0 is MODE_PRIVATE, the same file MainActivity's tracker() writes.
        app.getSharedPreferences("tracker", 0).edit().putBoolean("on", true).apply();
        boot();
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
