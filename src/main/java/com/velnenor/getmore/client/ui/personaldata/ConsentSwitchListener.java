/*
 * Each flip of the switch saves consent through the activity with the new checked state. The
 * activity detaches this listener while it sets the switch itself.
 */
package com.velnenor.getmore.client.ui.personaldata;

import android.widget.CompoundButton;

class ConsentSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final PersonalDataActivity activity;

    ConsentSwitchListener(PersonalDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.saveConsent(activity.getContentResolver(), isChecked);
    }
}
