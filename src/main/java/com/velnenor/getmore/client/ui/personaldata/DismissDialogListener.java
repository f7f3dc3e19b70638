/*
 * Positive-button handler of the data-collection dialog: a click dismisses the dialog that was
 * clicked and does nothing else.
 */
package com.velnenor.getmore.client.ui.personaldata;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final PersonalDataActivity activity;

    DismissDialogListener(PersonalDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
