package com.velnenor.getmore.client.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.luvp.client.LuvpClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the latest responses from the LUV Profiler service.
 *
 * This is a synchronous request so it blocks until the LuvpResult
 * is available.
 */
public class LuvpFetcher {

    /**
     * Time to wait for a response.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Fetches the latest LUVP profile and fact from the LUVP service.
     *
     * This method blocks until the service has responded, or we timed out waiting for the response.
     * Note that we try to wait for the response for up to {@link #TIMEOUT_MILLIS} milliseconds for each fact/profile,
     * so if both are broken, we will wait up to {@code 2*TIMEOUT_MILLIS}.
     */
    public static LuvpResult fetchResponse(Context context) {
        // The requests are posted to the main looper, so waiting on the main thread would block
        // the very tasks that release the latch.
        if (Looper.getMainLooper().isCurrentThread()) {
            ThreadUtils.logMessage("request must not created on Thread that use mainLooper");
            return null;
        }

        // The application context is used because the posted tasks keep it, and they may still run
        // after a timeout.
        context = context.getApplicationContext();

        LuvpClient luvpClient = new LuvpClient();

        if (!luvpClient.isInstalled(context)) {
            Logger.logVerbose("LUVPService is not available");
            return null;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Requests are performed asynchronously so let's block to simplify handling
        // The calls are dispatched to the main thread
        final CountDownLatch latch = new CountDownLatch(1);
        // Profile and fact are requested one after the other, each with its own latch.
        LuvpResultCallback profileCallback = new LuvpResultCallback(latch);
        mainHandler.post(new GetProfileTask(luvpClient, context, profileCallback));
        try {
            // Do not block here indefinitely
            latch.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the fact wait below throws at once instead of
            // blocking.
            Thread.currentThread().interrupt();
            Logger.logError("LUVPServiceIF#getProfile was interrupted: " + e.getMessage());
        }

        final CountDownLatch factLatch = new CountDownLatch(1);
        LuvpResultCallback factCallback = new LuvpResultCallback(factLatch);
        mainHandler.post(new GetFactTask(luvpClient, context, factCallback));
        try {
            // Do not block here indefinitely
            factLatch.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.logError("LUVPServiceIF#getFact was interrupted: " + e.getMessage());
        }

        // Either value is null if its callback did not answer in time.
        return new LuvpResult(factCallback.getValue(), profileCallback.getValue());
    }
}
