/*
 * Drives the personal-data consent screen and the opt-out dialogs as a user would, then checks the
 * consent origin, reject counter and per-message opt-in and opt-out values they store. The screens
 * write in the background, so every check after a click polls with Device.until rather than
 * asserting at once. The screen opens as it would from the inbox, and each opt-out dialog opens
 * through OptOutActivity.createIntent with a mode, message name and title.
 */
package com.velnenor.getmore.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.getmore.client.Host;
import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ConsentEvent;
import com.velnenor.getmore.client.database.ConsentOrigin;
import com.velnenor.getmore.client.database.NotificationStats;
import com.velnenor.getmore.client.database.UserConsentWriter;
import com.velnenor.getmore.client.ui.optOut.OptOutActivity;
import com.velnenor.getmore.client.ui.optOut.OptOutMode;
import com.velnenor.getmore.client.ui.personaldata.PersonalDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndOptOutScreensTest {

    /**
     * The accept button shows only after the screen has loaded, so the helper waits for it before
     * returning the screen.
     */
    private static PersonalDataActivity openPersonalData() throws Exception {
        PersonalDataActivity screen = Robolectric.buildActivity(PersonalDataActivity.class,
                new Intent(Host.app(), PersonalDataActivity.class).putExtra("from_inbox", true)).setup().get();
        Device.until(() -> screen.findViewById(R.id.btnAccept) != null);
        return screen;
    }

    private static ClickableSpan link(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Returns the first clickable link in the text; a view with no link would throw here.
        return text.getSpans(0, text.length(), ClickableSpan.class)[0];
    }

    @Test
    public void consentIsGivenChangedAndExplained() throws Exception {
        AppSettings settings = new AppSettings(Host.db());
        PersonalDataActivity screen = openPersonalData();
        // With no consent stored, the first open shows the accept and decline buttons rather than
        // the switch.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonsHolder).getVisibility());
        // The Up arrow on the transparent action bar is dark, so it shows on the light window.
        assertTrue(Color.luminance(screen.getActionBar().getThemedContext().obtainStyledAttributes(
                new int[]{android.R.attr.colorControlNormal}).getColor(0, -1)) < 0.5f);

        TextView collection = screen.findViewById(R.id.txtDataCollection);
        // The data-collection link opens an explanation dialog.
        link(collection).onClick(collection);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Accepting stores the proprietary consent origin and closes the screen.
        screen.findViewById(R.id.btnAccept).performClick();
        Device.until(() -> settings.getUserConsent() == ConsentOrigin.PROPRIETARY);
        assertTrue(screen.isFinishing());

        PersonalDataActivity again = openPersonalData();
        Switch consent = again.findViewById(R.id.switchPersonalData);
        // Once consent exists, the screen shows the switch instead of the buttons, already
        // checked.
        Device.until(() -> again.findViewById(R.id.switcherHolder).getVisibility() == View.VISIBLE);
        assertTrue(consent.isChecked());
        consent.setChecked(false);
        Device.until(() -> settings.getUserConsent() == ConsentOrigin.DISABLED);

        // Consent given in the account service keeps its origin when the screen shows it.
        new UserConsentWriter(Host.app().getContentResolver(), ConsentEvent.ACTIVATED_IN_XPERIA_SERVICES).run();
        PersonalDataActivity shown = openPersonalData();
        Device.until(() -> shown.findViewById(R.id.switcherHolder).getVisibility() == View.VISIBLE);
        CountDownLatch written = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this latch counts down any write the
        // screen queued has finished, and the account-service origin must still be there.
        AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
        assertTrue(written.await(5, TimeUnit.SECONDS));
        assertEquals(ConsentOrigin.XPERIA_SERVICES, settings.getUserConsent());
    }

    @Test
    public void decliningLeavesConsentUnanswered() throws Exception {
        PersonalDataActivity screen = openPersonalData();
        TextView decline = screen.findViewById(R.id.txtDecline);
        // The decline link closes the screen without storing any answer.
        link(decline).onClick(decline);
        assertTrue(screen.isFinishing());
        Device.settle();
        assertEquals(ConsentOrigin.NOT_ANSWERED, new AppSettings(Host.db()).getUserConsent());
    }

    private static AlertDialog openOptOut(OptOutMode mode, String name, String title) {
        // Setup shows the activity's dialog, which is then fetched as the latest alert dialog.
        Robolectric.buildActivity(OptOutActivity.class,
                OptOutActivity.createIntent(Host.app(), mode, name, title)).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void stopReceivingATipOrKeepingIt() throws Exception {
        AlertDialog stop = openOptOut(OptOutMode.STOP_RECEIVING, "rain", "Rain today?");
        // The title's trailing "?" is dropped in the message, so "Rain today?" reads "Rain today".
        assertEquals(Host.app().getString(R.string.optout_tip_message, "Rain today"),
                shadowOf(stop).getMessage().toString());
        // Confirming sets the opt-out value for "rain".
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> Host.db().getUserTable().getValue("message", "rain", "notification_opt_out") != null);

        // A null title is accepted; choosing to keep the tip counts one opt-in and sets no
        // opt-out.
        AlertDialog keep = openOptOut(OptOutMode.STOP_RECEIVING, "wind", null);
        keep.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.until(() -> NotificationStats.readCount(Host.db().getUserTable(), "wind", "notification_opt_ins") == 1);
        assertNull(Host.db().getUserTable().getValue("message", "wind", "notification_opt_out"));
    }

    @Test
    public void feedbackCanSwitchNotificationsOff() throws Exception {
        AppSettings settings = new AppSettings(Host.db());
        settings.setNotificationsEnabled(true);
        // Notifications start enabled with three rejects and a scheduled alarm, so both feedback
        // answers have state to change.
        settings.setNotificationRejects(3);
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        com.velnenor.getmore.client.service.GetMoreAlarmManager.scheduleAlarm(Host.app(),
                Host.db().getMessageTable(), System.currentTimeMillis());

        AlertDialog like = openOptOut(OptOutMode.FEEDBACK, null, null);
        // Liking the tips resets rejects to 0 and keeps notifications on.
        like.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> settings.getNotificationRejects() == 0);
        assertTrue(settings.areNotificationsEnabled(Host.app()));

        AlertDialog optOut = openOptOut(OptOutMode.FEEDBACK, null, null);
        // Choosing item 2 and confirming switches notifications off and cancels the pending alarm.
        shadowOf(optOut).clickOnItem(2);
        optOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> !settings.areNotificationsEnabled(Host.app())
                && shadowOf(alarms).peekNextScheduledAlarm() == null);
    }
}
