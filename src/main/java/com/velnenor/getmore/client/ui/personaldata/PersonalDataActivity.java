/*
 * Shows the personal-data consent screen and records the user's answer. onCreate inflates and
 * wires the layout, but the layout becomes the content only when PersonalDataLoadTask reports the
 * stored consent through onConsentChanged. Each resume starts that load and ActivationCheckTask,
 * whose result in servicesState decides which activation event saveConsent records. If consent is
 * unanswered, accept and decline controls save and finish. If it is answered, a switch saves each
 * user change.
 */
package com.velnenor.getmore.client.ui.personaldata;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.app.xperiaservices.ActivationCheckListener;
import com.velnenor.getmore.client.app.xperiaservices.ActivationCheckTask;
import com.velnenor.getmore.client.app.xperiaservices.ServiceStatus;
import com.velnenor.getmore.client.database.ConsentEvent;
import com.velnenor.getmore.client.database.ConsentOrigin;
import com.velnenor.getmore.client.database.UserConsentWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for showing disclaimer for data collection.
 */
public class PersonalDataActivity extends Activity implements View.OnClickListener, ActivationCheckListener, ConsentStateListener {

    /**
     * Package-visible so ConsentLinkSpan can show it; built once in onCreate.
     */
    Dialog dialog;
    /**
     * Inflated in onCreate but set as content only when the first consent state arrives.
     */
    private View consentView;

    private LinearLayout switcherHolder;
    private LinearLayout buttonsHolder;
    private Switch consentSwitch;
    private boolean fromInbox;
    /**
     * Last origin applied to the views; it is null until the first load, so the first result
     * always redraws.
     */
    private ConsentOrigin consentState;

    /**
     * Stays NOT_DETERMINED until ActivationCheckTask reports, so consent saved before then is
     * recorded as proprietary activation.
     */
    private ServiceStatus servicesState = ServiceStatus.NOT_DETERMINED;

    /**
     * Builds a two-row list dialog describing the collected data; the list is disabled so its rows
     * don't react to taps.
     */
    private Dialog createCollectionDialog(Resources resources) {
        List<DataItem> data = new ArrayList<>(2);
        data.add(new DataItem(
                resources.getString(R.string.personal_data_dialog_device_id),
                resources.getDrawable(R.drawable.ic_personal_data_device_id, null)));
        data.add(new DataItem(
                resources.getString(R.string.personal_data_dialog_location),
                resources.getDrawable(R.drawable.ic_personal_data_location, null)));
        DataItemAdapter adapter = new DataItemAdapter(this, data);

        ListView listView = (ListView) View.inflate(this, R.layout.personal_data_collection_list_layout, null);
        listView.setEnabled(false);
        listView.setAdapter(adapter);

        return new AlertDialog.Builder(this)
                .setView(listView)
                .setTitle(resources.getString(R.string.personal_data_dialog_title))
                .setPositiveButton(resources.getString(R.string.personal_data_dialog_ok), new DismissDialogListener(this))
                .create();
    }

    /**
     * Parses the HTML and swaps its first URLSpan for a ConsentLinkSpan over the same range with
     * the same flags, so a tap runs the in-app action instead of opening a URL. The string must
     * contain a link, or indexing the span array throws.
     */
    private SpannableString createClickableText(String text, boolean reverseUnderline) {
        SpannableString ss = new SpannableString(Html.fromHtml(text));
        URLSpan span = ss.getSpans(0, ss.length(), URLSpan.class)[0];

        int start = ss.getSpanStart(span);
        int end = ss.getSpanEnd(span);
        int flags = ss.getSpanFlags(span);

        ConsentLinkSpan p = new ConsentLinkSpan(this, reverseUnderline);
        ss.removeSpan(span);
        ss.setSpan(p, start, end, flags);

        return ss;
    }

    /**
     * Consent while the services status is FOUND records the in-services activation event, any
     * other consent records proprietary activation, and a refusal records proprietary
     * deactivation.
     */
    void saveConsent(ContentResolver resolver, boolean consented) {
        ConsentEvent event;
        if (consented) {
            if (ServiceStatus.FOUND.equals(servicesState)) {
                event = ConsentEvent.ACTIVATED_IN_XPERIA_SERVICES;
            } else {
                event = ConsentEvent.ACTIVATED_BY_PROPRIETARY;
            }
        } else {
            event = ConsentEvent.DEACTIVATED_BY_PROPRIETARY;
        }

        // The serial executor runs writes one at a time, in submission order and off the main
        // thread, so quick toggles are stored in the order made.
        AsyncTask.SERIAL_EXECUTOR.execute(new UserConsentWriter(resolver, event));
    }

    private void setClickableText(TextView view, int resId, boolean reverseUnderline) {
        Resources res = getResources();
        view.setText(createClickableText(res.getString(resId), reverseUnderline));
        // LinkMovementMethod makes the span respond to taps, and the transparent highlight hides
        // the tint shown while pressing.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void onServiceStatus(ServiceStatus status) {
        servicesState = status;
    }

    @Override
    public void onConsentChanged(ConsentOrigin origin) {
        // Loads repeat on every resume, so views change only when the stored origin actually
        // differs.
        if (!origin.equals(consentState)) {
            consentState = origin;
            switcherHolder.setVisibility(View.GONE);
            buttonsHolder.setVisibility(View.GONE);
            if (ConsentOrigin.NOT_ANSWERED.equals(origin)) {
                buttonsHolder.setVisibility(View.VISIBLE);
            } else {
                switcherHolder.setVisibility(View.VISIBLE);
                // Showing the stored state is no user change, so it is not saved again.
                consentSwitch.setOnCheckedChangeListener(null);
                consentSwitch.setChecked(origin.isConsented());
                consentSwitch.setOnCheckedChangeListener(new ConsentSwitchListener(this));
            }
            // Setting the content here leaves the screen empty until the first load result
            // arrives.
            setContentView(consentView);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAccept:
                Toast toast = Toast.makeText(
                        this,
                        R.string.personal_data_accepted_toast,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                saveConsent(getContentResolver(), true);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        consentView = View.inflate(this, R.layout.personal_data_user_consent, null);

        { // Read out initial LaunchMode
            Intent intent = getIntent();
            if (intent != null) {
                // A missing intent or extra leaves fromInbox false, which hides the up arrow
                // below.
                fromInbox = intent.getBooleanExtra("from_inbox", false);
            }
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(fromInbox);
            actionBar.setDisplayShowTitleEnabled(false);
            // A color of 0 is fully transparent, so the action bar shows no background.
            actionBar.setBackgroundDrawable(new ColorDrawable(0));
        }

        consentState = null;
        switcherHolder = (LinearLayout) consentView.findViewById(R.id.switcherHolder);
        buttonsHolder = (LinearLayout) consentView.findViewById(R.id.buttonsHolder);
        TextView declineText = (TextView) consentView.findViewById(R.id.txtDecline);
        Button acceptButton = (Button) consentView.findViewById(R.id.btnAccept);
        consentSwitch = (Switch) consentView.findViewById(R.id.switchPersonalData);
        TextView collectionText = (TextView) consentView.findViewById(R.id.txtDataCollection);

        // Installed before any state is shown; onConsentChanged swaps it out while it sets the
        // switch.
        consentSwitch.setOnCheckedChangeListener(new ConsentSwitchListener(this));
        acceptButton.setOnClickListener(this);

        setClickableText(collectionText, R.string.personal_data_data_collection, false);
        setClickableText(declineText, R.string.personal_data_decline, true);
        dialog = createCollectionDialog(getResources());

        // Logged only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            UserEvents.logConsentView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Outside the inbox flow, up acts as back. From the inbox, it rebuilds the parent task
        // stack so up reaches the declared parent even when that parent is not underneath.
        if (item.getItemId() == android.R.id.home) {
            if (!fromInbox) {
                onBackPressed();
            } else {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                }
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks rerun on every resume so changes made elsewhere show up; their results
        // arrive independently and in either order.
        new ActivationCheckTask(this).execute();
        new PersonalDataLoadTask(this).execute();
    }
}
