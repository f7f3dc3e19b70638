/*
 * Hands one value between threads, with a deadline on the waiting side.
 */
package com.velnenor.getmore.client.intelligence.script;

import java.util.concurrent.TimeoutException;

class ResultHolder {
    private Object value;
    private boolean ready;

    synchronized Object awaitResult(int timeoutMillis) throws InterruptedException, TimeoutException {
        long realTimeoutMark = System.currentTimeMillis() + timeoutMillis;
        // The condition is rechecked after each wakeup, waiting only for the time left: woken
        // 20000 ms into a 60000 ms limit, it waits at most 40000 ms more. The deadline check also
        // keeps wait from ever getting 0, which would mean no limit.
        while (!ready) {
            long now = System.currentTimeMillis();
            if (now >= realTimeoutMark) throw new TimeoutException();
            wait(realTimeoutMark - now);
        }
        return value;
    }

    synchronized void setResult(Object value) {
        this.value = value;
        this.ready = true;
        notifyAll();
    }
}
