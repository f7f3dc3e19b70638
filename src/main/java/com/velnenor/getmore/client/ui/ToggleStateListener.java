/*
 * Receives the toggle state from the query started in TipCardActivity.onResume, shows it on the
 * switch and stores it in mStatusChecked, so saveToggle can tell whether the user changed it.
 */
package com.velnenor.getmore.client.ui;

@SuppressWarnings("javadoc")
class ToggleStateListener implements ResultCallback {

    final TipCardActivity activity;

    /**
     * @param activity to associate this callback with
     */
    ToggleStateListener(TipCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isChecked) {
        if (activity.mToggle != null) {
            activity.mToggle.setChecked(isChecked);
            activity.mStatusChecked = isChecked;
        }
    }

}
