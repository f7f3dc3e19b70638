package com.velnenor.getmore.client.ui.inbox.tasks;

import com.velnenor.getmore.client.ui.inbox.InboxHost;

/**
 * Interface for activities that use an asynchronous update checker.
 */
public interface UpdateCheckerListener extends InboxHost {
    /**
     * This function can be implemented to receive the the result of
     * an asynchronous update check.
     *
     * @param isPackageOutdated package outdated status.
     * @param isUpdateOverdue whether it is too long time since the last update
     *            check.
     * @param isTwoSteps whether update will be performed in two steps.
     */
    public void onUpdateChecked(boolean isPackageOutdated, boolean isUpdateOverdue,
            boolean isTwoSteps);
}
