/*
 * Static helpers that decide whether the user's consent comes from Xperia Services. They probe for
 * a sign-in activity, scan device accounts through a privileged provider call, and read or repair
 * the stored consent origin. Every consent write is queued on AsyncTask's serial executor, so
 * writes run one at a time in submission order. Any path that reaches hasXperiaAccount must run on
 * a background thread.
 */
package com.velnenor.getmore.client.app.xperiaservices;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ConsentOrigin;
import com.velnenor.getmore.client.database.ConsentEvent;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.database.UserConsentWriter;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PrivilegedProvider;
import com.velnenor.getmore.client.util.ThreadUtils;

import java.util.List;

public final class XperiaServicesHelper {

    public static boolean isSignInAvailable(Context context) {
        final Intent signInIntent = createSignInIntent(context);
        final List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(
                signInIntent, 0);
        // Sign-in counts as available only when exactly one activity resolves. Zero or several
        // matches both count as unavailable.
        return infoList.size() == 1;
    }


    public static boolean isActivated(Context context, ContentResolver contentResolver) {
        // An SQLiteException while opening or reading the database means not activated.
        try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(contentResolver)) {
            final AppSettings settings = new AppSettings(dbClient.getDatabase());
            final ConsentOrigin appOriginStatus = settings.getUserConsent();
            switch (appOriginStatus) {
                case XPERIA_SERVICES:
                    return true;
                case UNKNOWN_ORIGIN:
                    Logger.logError("User consent with unknown origin found in isActivated!!!");
                    // Derives the missing origin from the device state and logs it before it is
                    // persisted.
                    final ConsentEvent proposedConsentState
                            = resolveConsentState(context);

                    UserEvents.logConsentState(proposedConsentState);
                    AsyncTask.SERIAL_EXECUTOR.execute(
                            new UserConsentWriter(contentResolver, proposedConsentState));
                    // The answer is returned at once, before the queued write has run.
                    return proposedConsentState == ConsentEvent.ACTIVATED_IN_XPERIA_SERVICES;
                case PROPRIETARY:
                    // A proprietary origin is recorded as lost consent and reported as not
                    // activated.
                    AsyncTask.SERIAL_EXECUTOR.execute(
                            new UserConsentWriter(contentResolver,
                                    ConsentEvent.PROPRIETARY_USER_CONSENT_LOST));
                    return false;
            }
        } catch (SQLiteException ex) {
            Logger.logWarning("XperiaServicesHelper: Could not access the database: " + ex);
            return false;
        }
        // Reached for any origin that the switch does not list.
        return false;
    }


    public static Intent createSignInIntent(Context context) {
        final Intent signInIntent = new Intent("com.velnenor.xperiaservices.intent.action.ACTION_SIGN_IN");
        // Tells the sign-in activity which package is asking.
        signInIntent.putExtra("package-name", context.getPackageName());
        return signInIntent;
    }


    public static boolean hasXperiaAccount(Context context) {

        ThreadUtils.assertOnBackgroundThread();

        final Bundle bundle = PrivilegedProvider.callPrivileged(context, "Account.getAccounts",
                null);

        final Parcelable[] accounts = bundle.getParcelableArray("accounts");

        if (accounts == null) {
            return false;
        }

        for (Parcelable p : accounts) {
            // The cast assumes every array entry is an Account.
            Account account = (Account) p;
            if ("com.velnenor.xperiaservices".equals(account.type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decision table: an Xperia account means ACTIVATED_IN_XPERIA_SERVICES. No account but sign-in
     * available means PROPRIETARY_USER_CONSENT_LOST. Neither means ACTIVATED_BY_PROPRIETARY.
     */
    public static ConsentEvent resolveConsentState(Context context) {
        if (hasXperiaAccount(context)) {
            return ConsentEvent.ACTIVATED_IN_XPERIA_SERVICES;
        } else  {
            return  isSignInAvailable(context)
                    ? ConsentEvent.PROPRIETARY_USER_CONSENT_LOST
                    : ConsentEvent.ACTIVATED_BY_PROPRIETARY;
        }
    }
}
