/*
 * Stand-in for the companion app com.velnenor.getmore, which is not part of this project. install()
 * puts it into Robolectric's package manager, signed with the certificate it also gives this app,
 * and registers its provider content://com.velnenor.getmore.internal. The provider answers the
 * privileged requests of this app by passing them to the host's own providers, settings and
 * services (Robolectric's), with an empty result where the host has nothing: calls as Bundles,
 * system/query and system/insert as proxied queries and settings writes, and contribution/event
 * and contribution/state from an in-memory table. asCompanion() runs code as a call that arrives
 * from the companion's process, and startAwakeService() starts this app's AwakeClientService the
 * way the companion does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

public final class Companion {
    public static final String PACKAGE = "com.velnenor.getmore";
    public static final int UID = 10123;
    /** The signing certificate this app and its companion share. */
    public static final Signature CERTIFICATE = new Signature("417070436572746966696361746531");

    private Companion() {
    }

    /**
     * Gives this app the shared certificate and installs the companion with it.
     */
    public static CompanionProvider install(Application app, int versionCode) {
        return install(app, versionCode, CERTIFICATE);
    }

    /** Installs a companion signed with the given certificate. */
    public static CompanionProvider install(Application app, int versionCode, Signature certificate) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{CERTIFICATE};
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.signatures = new Signature[]{certificate};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(UID, PACKAGE);
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = "com.velnenor.getmore.internal";
        providerInfo.packageName = PACKAGE;
        providerInfo.exported = true;
        return Robolectric.buildContentProvider(CompanionProvider.class).create(providerInfo).get();
    }

    /**
     * Runs call as if it came from the companion's process: the provider sees
     * com.velnenor.getmore as its calling package.
     */
    public static <T> T asCompanion(ContentProvider provider, Callable<T> call) throws Exception {
        return asCaller(provider, PACKAGE, UID, call);
    }

    /** Runs call as a call from another package. */
    public static <T> T asCaller(ContentProvider provider, String packageName, int uid,
            Callable<T> call) throws Exception {
        AttributionSource caller = new AttributionSource.Builder(uid).setPackageName(packageName).build();
        ShadowBinder.setCallingUid(uid);
        Object previous = ReflectionHelpers.callInstanceMethod(ContentProvider.class, provider,
                "setCallingAttributionSource",
                ReflectionHelpers.ClassParameter.from(AttributionSource.class, caller));
        try {
            return call.call();
        } finally {
            ReflectionHelpers.callInstanceMethod(ContentProvider.class, provider,
                    "setCallingAttributionSource",
                    ReflectionHelpers.ClassParameter.from(AttributionSource.class, previous));
            ShadowBinder.reset();
        }
    }

    /**
     * Starts AwakeClientService with a pending intent created by the companion.
     */
    public static Intent awakeIntent(Application app) {
        Context companion = ReflectionHelpers.callInstanceMethod(app, "createPackageContext",
                ReflectionHelpers.ClassParameter.from(String.class, PACKAGE),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        PendingIntent pending = PendingIntent.getBroadcast(companion, 0, new Intent("awake"), 0);
        shadowOf(pending).setCreatorPackage(PACKAGE);
        return new Intent().setClassName(app, "com.velnenor.getmore.client.service.AwakeClientService")
                .putExtra("EXTRA_PENDING_INTENT", pending);
    }

    /** The companion's provider com.velnenor.getmore.internal. */
    public static class CompanionProvider extends ContentProvider {
        /** The monitors of the last Monitor.startMonitorService call. */
        public Serializable monitors;
        private SQLiteDatabase contributions;

        @Override
        public boolean onCreate() {
            contributions = SQLiteDatabase.create(null);
            contributions.execSQL("CREATE TABLE event(package TEXT, name TEXT, timestamp INTEGER, data TEXT)");
            contributions.execSQL("CREATE TABLE state(package TEXT, name TEXT, data TEXT)");
            return true;
        }

        /** Records a contribution event of an app, as the companion's collectors do. */
        public void addEvent(String packageName, String name, long timestamp, String data) {
            ContentValues values = new ContentValues();
            values.put("package", packageName);
            values.put("name", name);
            values.put("timestamp", timestamp);
            values.put("data", data);
            contributions.insert("event", null, values);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Context host = getContext();
            Bundle result = new Bundle();
            switch (method) {
                case "Monitor.startMonitorService":
                    monitors = extras.getSerializable("extraMonitors");
                    break;
                case "Location.getLastKnownLocation":
                    result.putParcelable("location", ((LocationManager) host.getSystemService(
                            Context.LOCATION_SERVICE)).getLastKnownLocation(extras.getString("provider")));
                    break;
                case "Account.getAccounts":
                    result.putParcelableArray("accounts", AccountManager.get(host).getAccounts());
                    break;
                case "Activity.startActivity":
                    host.startActivity(new Intent(extras.getString("action"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    result.putBoolean("launched", true);
                    break;
                case "Notification.activeNotifications":
                    result.putParcelableArray("notifications", ((NotificationManager)
                            host.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications());
                    break;
                case "UsageStats.queryUsageStats":
                    List<?> stats = ((UsageStatsManager) host.getSystemService(
                            Context.USAGE_STATS_SERVICE)).queryUsageStats(extras.getInt("intervalType"),
                            extras.getLong("beginTime"), extras.getLong("endTime"));
                    result.putParcelableArray("stats", stats.toArray(new android.os.Parcelable[0]));
                    break;
                default:
                    // The host has nothing for the other methods.
                    break;
            }
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            List<String> path = uri.getPathSegments();
            if (path.size() > 2 && path.get(0).equals("system") && path.get(1).equals("query")) {
                String original = uri.toString().substring(
                        "content://com.velnenor.getmore.internal/system/query/".length());
                return getContext().getContentResolver().query(Uri.parse("content://" + original),
                        projection, selection, selectionArgs, sortOrder);
            }
            if (path.size() == 2 && path.get(0).equals("contribution")) {
                return contributions.query(path.get(1), projection, selection, selectionArgs,
                        null, null, sortOrder);
            }
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<String> path = uri.getPathSegments();
            if (path.size() == 4 && path.get(1).equals("insert") && path.get(2).equals("settings")) {
                String name = values.getAsString(Settings.NameValueTable.NAME);
                String value = values.getAsString(Settings.NameValueTable.VALUE);
                switch (path.get(3)) {
                    case "global":
                        Settings.Global.putString(getContext().getContentResolver(), name, value);
                        return uri;
                    case "secure":
                        Settings.Secure.putString(getContext().getContentResolver(), name, value);
                        return uri;
                    case "system":
                        Settings.System.putString(getContext().getContentResolver(), name, value);
                        return uri;
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
