/*
 * Exercises the debug menu and the debug inbox. The menu shows the sync interval and version, sets
 * mock-skip flags, clears message state and opens the inbox. The inbox lists every saved tip,
 * opens a tip's card on tap and its options on long press. Tests save tips through Host first and
 * then poll with Device.until, since both screens load and write in the background.
 */
package com.velnenor.getmore.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.getmore.client.Host;
import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.MockSkipSettings;
import com.velnenor.getmore.client.database.NotificationStats;
import com.velnenor.getmore.client.ui.debug.DebugInboxActivity;
import com.velnenor.getmore.client.ui.debug.DebugMenuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Test
    public void debugMenuShowsAndChangesTheDebugState() throws Exception {
        Host.saveTip(Host.tip("wifi", "return {result: true};", "Wifi"));
        android.content.ContentValues shown = new android.content.ContentValues();
        // A condition_result of 2 and an "accepted" state mark "wifi" as shown, giving Clear
        // something to reset.
        shown.put("condition_result", 2);
        Host.db().getMessageTable().updateMessage("wifi", shown);
        NotificationStats.setState(Host.db().getUserTable(), "wifi", "accepted");

        DebugMenuActivity menu = Robolectric.buildActivity(DebugMenuActivity.class).setup().get();
        Switch skipTime = menu.findViewById(R.id.switchSkipTime);
        // The switches become visible only after the menu has loaded its state.
        Device.until(() -> skipTime.getVisibility() == View.VISIBLE);
        assertEquals("Every 24 hours", ((TextView) menu.findViewById(R.id.txtSyncInterval)).getText().toString());
        assertEquals("1.2.A.0.44", ((TextView) menu.findViewById(R.id.txtVersion)).getText().toString());

        MockSkipSettings skips = new MockSkipSettings(Host.db());
        // Turning both switches on must together set these four skip flags in MockSkipSettings.
        skipTime.setChecked(true);
        ((Switch) menu.findViewById(R.id.switchSkipDay)).setChecked(true);
        Device.until(() -> skips.isMockSkip("minDaysRunning") && skips.isMockSkip("minDaysSinceLastShown")
                && skips.isMockSkip("minDaysSinceThisShown") && skips.isMockSkip("timeOfDayChecks"));

        // Clear removes the message's user state and resets its condition_result to 0.
        menu.findViewById(R.id.btnClear).performClick();
        Device.until(() -> Host.db().getUserTable().getValue("message", "wifi", "notification_state") == null);
        try (Cursor message = Host.db().getMessageTable().queryByName("wifi", new String[]{"condition_result"})) {
            message.moveToFirst();
            assertEquals(0, message.getInt(0));
        }

        menu.findViewById(R.id.btnAllTips).performClick();
        assertEquals(DebugInboxActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /** Touches the view, holds it past the long-press timeout and lifts, as a finger does. */
    private static void longPress(View view) throws Exception {
        // DOWN and UP share the same down time, as one gesture; both land at (1, 1) inside the
        // view.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper 200 ms past the long-press timeout lets the posted long-press
        // callback fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Device.settle();
    }

    @Test
    public void debugInboxListsEveryTipAndItsOptions() throws Exception {
        // Both scripts return false, yet the debug inbox must still list both tips.
        String script = "return {result: false};";
        Host.saveTip(Host.tip("wifi", script, "Wifi").put("card", new JSONObject().put("title", "Wifi")
                .put("description", "On")));
        Host.saveTip(Host.tip("rain", script, "Rain"));
        // No system bar backgrounds, as on a device with hardware buttons.
        DebugInboxActivity inbox = Robolectric.buildActivity(DebugInboxActivity.class).setup().get();
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        // Row order is not asserted, so the first row's title is read and its expected card action
        // derived from it.
        Device.until(() -> list.getChildCount() == 2);

        View first = list.getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.txtTitle)).getText().toString();
        first.findViewById(R.id.inbox_holder).performClick();
        Device.until(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        Intent card = shadowOf(inbox).getNextStartedActivityForResult().intent;
        assertEquals(TipCardActivity.class.getName(), card.getComponent().getClassName());
        // The card's action is the lower-cased title, so "Wifi" gives "wifi", the message name.
        assertEquals(name.toLowerCase(), card.getAction());

        // A finger held on the card opens its options and does not also tap it.
        longPress(first.findViewById(R.id.inbox_holder));
        // A long press that opened the options must not also start the card.
        assertNull(shadowOf(inbox).peekNextStartedActivityForResult());
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btnViewScript).performClick();
        // The script dialog's view holds a TextView with the script text as its first child.
        android.view.ViewGroup scroll = (android.view.ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(script, ((TextView) scroll.getChildAt(0)).getText().toString());

        // performLongClick reopens the options dialog for each remaining option.
        first.findViewById(R.id.inbox_holder).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnViewNotification).performClick();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Viewing the notification posts exactly one notification, though the script returns
        // false.
        Device.until(() -> shadowOf(notifications).size() == 1);

        first.findViewById(R.id.inbox_holder).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnViewCard).performClick();
        Device.until(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        assertEquals(name.toLowerCase(), shadowOf(inbox).getNextStartedActivityForResult().intent.getAction());
    }
}
