/*
 * A debug-only screen for stored data. Four switches each start a DebugDataWriterTask with the
 * switch's new state and view id. The clear button starts ClearTablesTask, and another button
 * opens DebugInboxActivity. onCreate binds the views, shows the app version and the device's
 * Android ID, attaches this activity as the listener, and starts LoadDebugDataTask with the
 * activity. Release builds close the screen immediately.
 */
package com.velnenor.getmore.client.ui.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.AppEvents;
import com.velnenor.getmore.client.network.ServiceUrls;
import com.velnenor.getmore.client.notification.NotificationHelper;

/**
 * Shows the stored data and provides a way to clear it. Also links to activity that shows
 * all tips.
 */
@SuppressLint("SetTextI18n")
public class DebugMenuActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    Switch skipTimeSwitch;
    Switch skipDaySwitch;
    Switch missingStringsSwitch;
    Switch enableProdSwitch;

    TextView daysSinceText;
    TextView lastSyncText;
    TextView lastEvaluationText;
    TextView syncIntervalText;
    TextView nextEvaluationText;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // All four switches share one task type, and the switch's view id is passed along with the
        // new checked state. Ids outside these cases do nothing.
        switch (buttonView.getId()) {

            case R.id.switchSkipTime:
            case R.id.switchSkipDay:
            case R.id.switchMissingStrings:
            case R.id.switchEnableProd:

                DebugDataWriterTask writeTask = new DebugDataWriterTask(getContentResolver(),
                                                                        isChecked,
                                                                        buttonView.getId());

                // Each toggle starts its own task, so quick repeated toggles can leave several
                // writes in flight.
                writeTask.execute();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnClear:
                // Clearing runs on a background task against the content resolver.
                new ClearTablesTask(getContentResolver()).execute();
                break;

            case R.id.btnAllTips:
                Intent intent = new Intent(getApplicationContext(), DebugInboxActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only used for debugging. Not for release build.
        if (!NotificationHelper.DEBUG_BUILD) {
            // Non-debug builds close at once, and the return skips binding any views.
            finish();
            return;
        }

        setContentView(R.layout.debug_layout);

        Button clearButton = (Button) findViewById(R.id.btnClear);

        skipTimeSwitch = (Switch) findViewById(R.id.switchSkipTime);
        skipDaySwitch = (Switch) findViewById(R.id.switchSkipDay);

        missingStringsSwitch = (Switch) findViewById(R.id.switchMissingStrings);
        enableProdSwitch = (Switch) findViewById(R.id.switchEnableProd);

        daysSinceText = (TextView) findViewById(R.id.txtDaysSince);
        lastSyncText = (TextView) findViewById(R.id.txtLastSync);
        lastEvaluationText = (TextView) findViewById(R.id.txtLastEvaluation);
        syncIntervalText = (TextView) findViewById(R.id.txtSyncInterval);
        nextEvaluationText = (TextView) findViewById(R.id.txtNextEvaluation);

        Button allTipsButton = (Button) findViewById(R.id.btnAllTips);

        TextView versionView = (TextView) findViewById(R.id.txtVersion);
        versionView.setText(ServiceUrls.VALUE_APP_VERSION);

        TextView androidIDView = (TextView) findViewById(R.id.txtAndroidID);
        // ANDROID_ID is read from Settings.Secure through the content resolver and shown with an
        // "ID: " prefix.
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        androidIDView.setText("ID: " + androidID);

        clearButton.setOnClickListener(this);

        // This activity is the single listener for all four switches and both buttons, and it
        // tells them apart by view id.
        skipTimeSwitch.setOnCheckedChangeListener(this);
        skipDaySwitch.setOnCheckedChangeListener(this);

        missingStringsSwitch.setOnCheckedChangeListener(this);
        enableProdSwitch.setOnCheckedChangeListener(this);

        allTipsButton.setOnClickListener(this);

        // The task is given the whole activity, which keeps the switch and text fields
        // package-private so they can be filled in.
        new LoadDebugDataTask(this).execute();

        // savedInstanceState is null only on a fresh start, so a recreation such as a rotation
        // does not log debug mode again.
        if (savedInstanceState == null) {
            AppEvents.logDebugMode(true);
        }
    }
}
