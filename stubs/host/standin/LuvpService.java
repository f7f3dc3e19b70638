/*
 * Stand-in for the LUVP service of the account app com.velnenor.xperiaservices (an account and
 * sign-in service, not rebuilt): install() puts a system package with the version meta-data that
 * LuvpClient reads into Robolectric's package manager, and serve() answers the requests that were
 * started for its LUVPIntentService through their callback ResultReceiver, with the profile or
 * the factory data given to install(). Robolectric records started services without running
 * them, so the caller runs serve() on the main looper.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.android.internal.os.IResultReceiver;

import java.util.ArrayList;
import java.util.List;

public final class LuvpService {
    public static final String PACKAGE = "com.velnenor.xperiaservices";

    private final Application app;
    private final String profile;
    private final String fact;

    private LuvpService(Application app, String profile, String fact) {
        this.app = app;
        this.profile = profile;
        this.fact = fact;
    }

    /**
     * @param profile JSON text answered to "profile" requests
     * @param fact JSON text answered to "fact" requests
     */
    public static LuvpService install(Application app, String version, String profile, String fact) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(PACKAGE + ".luvpservice.version", version);
        shadowOf(app.getPackageManager()).installPackage(info);
        return new LuvpService(app, profile, fact);
    }

    /**
     * Answers every started request for the service; other started services stay queued.
     */
    public void serve() {
        List<Intent> others = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())
                    && intent.getComponent().getClassName().endsWith(".luvpservice.LUVPIntentService")) {
                ResultReceiver callback = intent.getParcelableExtra("callback");
                Bundle result = new Bundle();
                result.putString("profile", "fact".equals(intent.getStringExtra("type")) ? fact : profile);
                // Answered over the receiver's binder, as the service's process does.
                Parcel parcel = Parcel.obtain();
                callback.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                try {
                    IResultReceiver.Stub.asInterface(parcel.readStrongBinder()).send(200, result);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                } finally {
                    parcel.recycle();
                }
            } else {
                others.add(intent);
            }
        }
        for (Intent intent : others) {
            app.startService(intent);
        }
    }
}
