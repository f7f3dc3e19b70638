/*
 * Stand-in for what the device does around the app and Robolectric leaves to its caller: the main
 * thread keeps running while background work waits on it, started services run (an IntentService
 * on a background thread, others through onStartCommand), and windows get the system bar
 * backgrounds that the window manager adds.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

public final class Device {
    private Device() {
    }

    /** Runs work on a background thread while the main looper keeps running, as on the device does. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        return offMain(work, () -> { });
    }

    /** As offMain(work), running onMain on the main thread between turns of the looper. */
    public static <T> T offMain(Callable<T> work, Runnable onMain) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "background").start();
        until(() -> {
            onMain.run();
            return task.isDone();
        });
        return task.get();
    }

    public static void offMain(Runnable work) throws Exception {
        offMain(() -> {
            work.run();
            return null;
        });
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets AsyncTasks and posted work settle. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the next started service of this app as Android would: an IntentService handles its
     * intent on a background thread, another service gets onStartCommand.
     */
    @SuppressWarnings("unchecked")
    public static Intent runNextService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Each intent gets a newly created service that is never destroyed, and startId is always
        // 1. Android instead reuses a running instance, numbers each start request in turn, and
        // destroys an IntentService once its queue is empty.
        Service service = Robolectric.buildService(type, intent).create().get();
        if (service instanceof IntentService) {
            offMain(() -> ReflectionHelpers.callInstanceMethod(IntentService.class, service,
                    "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        } else {
            service.onStartCommand(intent, 0, 1);
        }
        return intent;
    }

    /** Runs the started services until none is left. */
    public static void runServices() throws Exception {
        while (runNextService() != null) {
            settle();
        }
    }

    /**
     * Gives an activity's window the system bar backgrounds that the device's window manager
     * adds and Robolectric leaves out; shared-element transitions name them.
     */
    public static void addSystemBars(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View status = new View(activity);
        status.setId(android.R.id.statusBarBackground);
        status.setTransitionName("android:status:background");
        View navigation = new View(activity);
        navigation.setId(android.R.id.navigationBarBackground);
        navigation.setTransitionName("android:navigation:background");
        decor.addView(status);
        decor.addView(navigation);
    }

}
