package com.velnenor.getmore.client.ui.inbox.tasks;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.database.HistoryOps;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;

import java.lang.ref.WeakReference;

/**
 * A task that gets a total card count from the database.
 */
public class CountTask extends AsyncTask<Void, Void, Integer> {

    private final WeakReference<CountCallback> hostRef;
    private final ContentResolver resolver;

    public CountTask(CountCallback host) {
        this.hostRef = new WeakReference<>(host);
        // The resolver is taken up front, so the background query needs the host only for its
        // liveness check.
        resolver = host.getContentResolver();
    }

    /**
     * Gets the total count from the history table.
     *
     * @param params Void
     * @return total count, null on failure
     */
    protected Integer countCards(Void... params) {
        Integer count = null;

        CountCallback host = hostRef.get();
        // No query runs once the task is cancelled or the host is gone, and null is returned.
        if (!isCancelled() && host != null && !host.isDestroyed()) {
            try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(resolver)) {
                // The long count is narrowed to int, so a value above Integer.MAX_VALUE would
                // wrap.
                count = (int) HistoryOps.countMessages(databaseClient.getDatabase().getHistoryTable());

            } catch (SQLiteException e) {
                Logger.logWarning("HistoryCounterTask: Could not access the database: " + e);
            }
        }

        return count;
    }

    /**
     * Delivers the total count to the host.
     *
     * @param count the count to deliver
     */
    protected void deliverCount(Integer count) {
        CountCallback host = hostRef.get();
        // Checked again because the host may have been destroyed during the query.
        if (host != null && !host.isDestroyed()) {
            host.onCountReady(count);
        }
    }

    /**
     * Reads the count from the database in the background.
     *
     * @param params Void
     * @return total count, null on failure
     */
    @Override
    protected Integer doInBackground(Void... params) {
        return countCards(params);
    }

    /**
     * Delivers the loaded total card count to the host.
     *
     * @param result total card count
     */
    @Override
    protected void onPostExecute(Integer result) {
        deliverCount(result);
    }

}
