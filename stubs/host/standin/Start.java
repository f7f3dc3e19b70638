/*
 * Starts the app as its host, Android, does, with Robolectric as the host: the application is
 * created from the manifest, BOOT_COMPLETED enables the launcher entry, the launcher's MAIN/LAUNCHER
 * entry is resolved through the package manager and launched, and what the screen shows is
 * printed and saved as target/inbox.png. With -Dstart.sync=true it first runs one sync against the
 * cloud stand-in (stubs/host/cloud) and one timer alarm, and prints the notification the alarm
 * posts. Run it with: mvn -q test -Dtest=Start [-Dstart.sync=true]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.service.SyncTasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName());
        if (Boolean.getBoolean("start.sync")) {
            syncAndAlarm(app);
        }

        // On a device only the system sends BOOT_COMPLETED, once after boot; here the app
        // broadcasts it to itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.settle();
        Device.runServices();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        if (entries.isEmpty()) {
            System.out.println("No launcher entry is enabled");
            return;
        }
        ComponentName entry = new ComponentName(app, entries.get(0).activityInfo.name);
        System.out.println("Launcher entry " + entry.getClassName());

        // The launcher starts the entry; the inbox moves itself into its own task.
        Activity first = launch(main.setComponent(entry), "com.android.launcher");
        Intent relaunch = shadowOf(first).getNextStartedActivity();
        Activity inbox = relaunch == null ? first : launch(relaunch, app.getPackageName());
        show(inbox);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent, String referrer) throws Exception {
        // Activity.getReferrer() prefers this extra over the caller the system records, so the
        // activity sees this package as the one that launched it.
        intent.putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://" + referrer);
        // An activity-alias runs its target activity.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                info.targetActivity != null ? info.targetActivity : info.name);
        // Unlike Android, which creates an activity once, a first instance only shows whether it
        // finishes in onCreate; if not, a fresh one is built and set up, so onCreate runs twice.
        Activity activity = Robolectric.buildActivity(type, intent).create().get();
        if (!activity.isFinishing()) {
            activity = Robolectric.buildActivity(type, intent).setup().get();
        }
        Device.settle();
        return activity;
    }

    private static void show(Activity inbox) throws Exception {
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        Device.until(() -> list.getChildCount() > 0);
        Device.settle();
        System.out.println("Title: " + inbox.getActionBar().getTitle());
        View bar = inbox.findViewById(R.id.enabled_switch_bar);
        if (bar.getVisibility() == View.VISIBLE) {
            System.out.println("Switch: " + ((TextView) inbox.findViewById(R.id.enabled_switch_text)).getText());
        }
        TextView empty = inbox.findViewById(R.id.inbox_empty_introduction);
        if (empty != null) {
            System.out.println("Empty inbox: " + empty.getText());
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txtTitle);
            if (title != null) {
                System.out.println("Card: " + title.getText());
            }
        }
        View window = inbox.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/inbox.png");
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    private static void syncAndAlarm(Application app) throws Exception {
        Companion.install(app, 100);
        try (CloudServer cloud = new CloudServer(new File("stubs/host/cloud")).start()) {
            Device.offMain(() -> SyncTasks.runSync(app));
            System.out.println("Synced " + cloud.requests.size() + " requests from the cloud stand-in");
        }
        // The receiver gets this broadcast at once, sent by the app itself, rather than from a
        // scheduled alarm firing when it is due.
        app.sendBroadcast(new Intent().setClassName(app,
                "com.velnenor.getmore.client.service.GetMoreAlarmManager$AlarmReceiver"));
        Device.settle();
        Device.runServices();
        for (Notification notification : shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
