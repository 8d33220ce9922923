/*
 * Periodic job that posts one notification opening MainActivity. schedule keeps one fixed job id,
 * so scheduling again replaces the job rather than adding one.
 */
package cm.laji.mypaqs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotifyJob extends JobService {
    static final int ID = 1;

    static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 15 minutes is the shortest period the platform allows.
        js.schedule(new JobInfo.Builder(ID, new ComponentName(c, NotifyJob.class))
                .setPeriodic(15 * 60 * 1000L).build());
    }

    // A notification builder on the given channel, created first on SDK 26+; the app has no art.
    static Notification.Builder builder(Context c, String channel) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(c, channel);
        } else {
            b = new Notification.Builder(c);
        }
        return b.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(c.getString(R.string.app_name));
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID,
                builder(this, "notify").setContentText(getString(R.string.notify_text))
                        .setContentIntent(open).setAutoCancel(true).build());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
