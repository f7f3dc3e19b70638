/*
 * Background work started after a successful container load: while holding ContainerManager.lock
 * it calls the helper's set-up, initialize, start-download and notify steps in order, marking the
 * container ready before the download starts.
 */
package com.velnenor.gtm;

class ContainerDownloadTask implements Runnable {
    final ContainerResultHandler handler;

    ContainerDownloadTask(ContainerResultHandler resultHandler) {
        handler = resultHandler;
    }

    public void run() {

        synchronized (ContainerManager.lock) {
            handler.helper.setUp();
            handler.helper.initialize();
            handler.helper.containerReady = true;
            handler.helper.startDownload();

            handler.helper.notifyLoaded();
        }
    }
}
