/*
 * Turns a text link into an in-app action chosen by the id of the TextView that holds it: the
 * data-collection text opens the activity's collection dialog, and the decline text saves a
 * refusal and closes the activity. The underline flag is inverted when drawn, so passing true
 * removes the underline.
 */
package com.velnenor.getmore.client.ui.personaldata;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velnenor.getmore.client.R;

class ConsentLinkSpan extends ClickableSpan {
    final boolean underlined;
    final PersonalDataActivity activity;

    ConsentLinkSpan(PersonalDataActivity activity, boolean underlined) {
        this.activity = activity;
        this.underlined = underlined;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtDataCollection:
                if (activity.dialog != null) {
                    activity.dialog.show();
                }
                break;
            case R.id.txtDecline:
                activity.saveConsent(activity.getContentResolver(), false);
                activity.finish();
                break;
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(!underlined);
    }
}
