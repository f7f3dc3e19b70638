/*
 * Drives the inbox screen under Robolectric against tips, resources and history rows stored
 * through Host, then checks what the screen shows and which activities it starts. Every test but
 * the last goes through openInbox. Its referrer names this app's own package, which keeps the
 * activity alive. The last test shows a foreign referrer making the activity finish and relaunch
 * itself instead. Clicks, menu items and spans are triggered directly, and the resulting intents
 * are read back from Robolectric's record of started activities. Conditions that depend on later
 * work are handed to Device.until rather than asserted at once.
 */
package com.velnenor.getmore.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.getmore.client.Host;
import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.HistoryOps;
import com.velnenor.getmore.client.ui.debug.DebugMenuActivity;
import com.velnenor.getmore.client.ui.inbox.InboxActivity;
import com.velnenor.getmore.client.ui.personaldata.PersonalDataActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class InboxScreenTest {

    /** Opens the inbox as the launcher does, from this app. */
    static InboxActivity openInbox() throws Exception {
        // The referrer names this app itself. With another app's referrer the activity finishes
        // without inflating its list, as anotherAppsLaunchMovesTheInboxToItsOwnTask shows.
        Intent intent = new Intent(Host.app(), InboxActivity.class)
                .putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.velnenor.getmore.client");
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // list can lay out rows.
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, intent).setup().get();
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        // The empty-inbox, switch and update tests store no tip, yet they also pass this wait, so
        // the list holds at least one row even then.
        Device.until(() -> list.getChildCount() > 0);
        return inbox;
    }

    @Test
    public void inboxShowsDiscoveredTipsAndOpensThem() throws Exception {
        Host.saveTip(Host.tip("wifi", "return {result: true};", "Wifi tip")
                .put("card", new JSONObject().put("title", "Wifi").put("description", "Turn it on")));
        Host.saveResource("wifi.png", Host.png());
        // This single history row is the only one stored, and the title check below expects
        // exactly one new tip from it.
        HistoryOps.insertHistory(Host.db().getHistoryTable(), 1000L, "wifi", "wifi.png", "{}", "Wifi");

        InboxActivity inbox = openInbox();
        Device.addSystemBars(inbox);
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        View card = list.getChildAt(0);
        // The row title is the third argument to Host.tip, Wifi tip, not the card's own title
        // Wifi. The card title reaches the opened card through the intent's card bundle instead.
        assertEquals("Wifi tip", ((TextView) card.findViewById(R.id.txtTitle)).getText().toString());
        ImageView image = card.findViewById(R.id.img);
        // The drawable is awaited rather than asserted, as it is set some time after the row first
        // appears.
        Device.until(() -> image.getDrawable() != null);
        Device.until(() -> inbox.getActionBar().getTitle().toString().equals("Tips (1 new)"));

        // The first tap expands the card, the second opens it.
        card.findViewById(R.id.inbox_holder).performClick();
        Device.settle();
        // The view at position 0 is looked up again after the expand instead of reusing card.
        list.getChildAt(0).findViewById(R.id.inbox_holder).performClick();
        // The card is started with startActivityForResult, so its intent is found in the
        // for-result record, not through getNextStartedActivity.
        Device.until(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        Intent opened = shadowOf(inbox).getNextStartedActivityForResult().intent;
        assertEquals(TipCardActivity.class.getName(), opened.getComponent().getClassName());
        // The intent's action carries the tip name.
        assertEquals("wifi", opened.getAction());
        assertEquals("Wifi", opened.getBundleExtra("card").getString("title"));
    }

    @Test
    public void emptyInboxIntroducesTheDeviceGuide() throws Exception {
        // Without the guide installed the empty state shows no text.
        TextView none = openInbox().findViewById(R.id.inbox_empty_introduction);
        // Zero length, not null: the text view exists but holds nothing.
        assertEquals(0, none.getText().length());

        ComponentName guide = new ComponentName("com.velnenor.gettoknowit",
                "com.velnenor.gettoknowit.main.MainActivity");
        // Registering the guide's activity with the package manager is what makes the second open
        // show a link.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(guide);

        // The screen is built again so that it sees the guide now present.
        InboxActivity inbox = openInbox();
        TextView intro = inbox.findViewById(R.id.inbox_empty_introduction);
        Spanned text = (Spanned) intro.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);

        links[0].onClick(intro);
        // The guide is started through the application, so its intent is in the record of
        // Host.app(), not in the inbox's.
        assertEquals(guide, shadowOf(Host.app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void notificationSwitchStoresTheChoiceAndTheAlarm() throws Exception {
        InboxActivity inbox = openInbox();
        Switch enabled = inbox.findViewById(R.id.enabled_switch);
        Device.until(() -> inbox.findViewById(R.id.enabled_switch_bar).getVisibility() == View.VISIBLE);
        // Starts unchecked: nothing earlier in this test turns notifications on.
        assertFalse(enabled.isChecked());
        AppSettings settings = new AppSettings(Host.db());
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);

        // The click goes to the bar, not the switch. Both the stored setting and a scheduled alarm
        // must follow it.
        inbox.findViewById(R.id.enabled_switch_bar).performClick();
        Device.until(() -> settings.areNotificationsEnabled(Host.app())
                && shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(Host.app().getString(R.string.inbox_enabled_switch_on),
                ((TextView) inbox.findViewById(R.id.enabled_switch_text)).getText().toString());

        // Unchecking the switch directly must reverse both: the setting reads disabled and no
        // alarm is left scheduled.
        enabled.setChecked(false);
        Device.until(() -> !settings.areNotificationsEnabled(Host.app())
                && shadowOf(alarms).peekNextScheduledAlarm() == null);
    }

    @Test
    public void updateCardAndMenus() throws Exception {
        // A minimum version of 9999999 is stored before opening, and the update card below is
        // expected to answer it.
        new AppSettings(Host.db()).setMinAppVersion(9999999);
        InboxActivity inbox = openInbox();
        Device.until(() -> inbox.findViewById(R.id.update_card).getVisibility() == View.VISIBLE);
        assertEquals(Host.app().getString(R.string.inbox_update_title),
                ((TextView) inbox.findViewById(R.id.update_title)).getText().toString());

        // clickMenuItem reports whether the activity handled the item, so both items must exist,
        // the debug one included.
        assertTrue(shadowOf(inbox).clickMenuItem(R.id.menu_inbox_personalize_more));
        assertEquals(PersonalDataActivity.class.getName(),
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(inbox).clickMenuItem(R.id.debug));
        assertEquals(DebugMenuActivity.class.getName(),
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherAppsLaunchMovesTheInboxToItsOwnTask() {
        // Only create() runs, which is enough for the referrer check to finish the activity.
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class,
                new Intent(Host.app(), InboxActivity.class)
                        .putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.example")).create().get();
        assertTrue(inbox.isFinishing());
        Intent relaunch = shadowOf(inbox).getNextStartedActivity();
        assertNotNull(relaunch);
        // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());
        // No content view was set, so the list was never inflated.
        assertNull(inbox.findViewById(R.id.recycler_view));
    }
}
