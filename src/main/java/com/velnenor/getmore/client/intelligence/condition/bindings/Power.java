package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.intelligence.script.ConditionException;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript condition bindings for checking the power consumption and device battery stats.
 */
public class Power {
    /** The provider key to this bridge implementation. */
    public static final String NAME = "_Power";

    private final Context context;
    private final PackageManager packageManager;
    private final UserManager userManager;
    /**
     * These reflective handles stay null if initBatteryStats fails in the constructor. battery()
     * and packageStats() retry the initialization before using them.
     */
    private Object batteryStats;
    private Object batteryStatsHelper;
    private Class batteryStatsClass;
    private Class batteryStatsHelperClass;
    private Class batterySipperClass;

    /**
     * Constructor
     * @param context
     *            The context interface for the current system.
     */
    public Power(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        // The failure is swallowed so that construction never throws. The methods that need the
        // stats retry, and let a second failure propagate.
        try {
            initBatteryStats();
        } catch (ConditionException e) {
            // Nothing to do here.
        }
    }

    private Object invokeMethod(Class clazz, Object thisObject, String methodName) throws ConditionException {
        return invokeMethod(clazz, thisObject, methodName, null, null);
    }
    /**
     * Looks up only methods declared on clazz itself, not inherited ones. Any reflective failure,
     * including an exception thrown inside the target, is rethrown as ConditionException.
     */
    private Object invokeMethod(Class clazz, Object thisObject, String methodName,
                                Class[] paramsTypes, Object[] params) throws ConditionException {
        try {
            return clazz.getDeclaredMethod(methodName, paramsTypes).invoke(thisObject, params);
        } catch (ReflectiveOperationException e) {
            throw new ConditionException(e.toString());
        }
    }

    /**
     * Reads a field declared directly on the runtime class of thisObject. Fields of a superclass
     * are not found, and the field must already be accessible.
     */
    private Object getField(Object thisObject, String fieldName) throws ConditionException {
        try {
            return thisObject.getClass().getDeclaredField(fieldName).get(thisObject);
        } catch (ReflectiveOperationException e) {
            throw new ConditionException(e.toString());
        }
    }
    /**
     * The steps run in a fixed order: construct the helper, create it with an empty Bundle,
     * refresh it for all user profiles, and only then take its stats object.
     */
    private void initBatteryStats() throws ConditionException {
        try {
            batteryStatsHelperClass = Class.forName("com.android.internal.os.BatteryStatsHelper");
            batteryStatsClass = Class.forName("android.os.BatteryStats");
            batterySipperClass = Class.forName("com.android.internal.os.BatterySipper");

            Constructor constructor = batteryStatsHelperClass.getConstructor(Context.class, boolean.class);
            batteryStatsHelper = constructor.newInstance(context, true);
            invokeMethod(batteryStatsHelperClass, batteryStatsHelper, "create", new Class[]{Bundle.class}, new Object[]{new Bundle()});
            // 0: stats since last charge
            invokeMethod(batteryStatsHelperClass, batteryStatsHelper, "refreshStats",
                    new Class[]{int.class, List.class},
                        new Object[]{0, userManager.getUserProfiles()});

            batteryStats = invokeMethod(batteryStatsHelperClass, batteryStatsHelper, "getStats");
        } catch (ReflectiveOperationException e) {
            throw new ConditionException(e.toString());
        }
    }

    /**
     * Returns the device's power consumption which include the following:
     *
     * <ul>
     *     <li>uptime - the battery uptime</li>
     *     <li>realtime - the battery realtime</li>
     *     <li>timeRemaining - approximate time remaining before depleting the battery</li>
     *     <li>chargeTimeRemaining - approximate time remaining before fully charge the battery</li>
     *     <li>isCharging - whether the device is not running on battery</li>
     *     <li>dischargeCurrent - the current amount of battery level</li>
     *     <li>dischargeStart - the battery level when discharging started</li>
     * </ul>
     *
     * All data are encapsulated inside a JSON string
     *
     * @return a string bundle containing all phone uptime, battery, and its stats
     * @throws ConditionException
     *            is the power consumption detection has an error
     * @throws JSONException
     *            is any JSON-related error occurs when serializing the return values
     */
    @JavascriptInterface
    public String battery() throws ConditionException, JSONException {
        // A second initialization failure here propagates to the script as ConditionException.
        if (batteryStats == null || batteryStatsHelper == null) {
            // Try to reinit BatteryStats if not done successfully in constructor.
            initBatteryStats();
        }

        long realtimeMs = SystemClock.elapsedRealtime();
        // Milliseconds are converted to microseconds for the BatteryStats time calls. For example,
        // 5,000 ms becomes 5,000,000 µs.
        long onBatteryTimeInUs = 1000 * realtimeMs; // In micro-secs.

        long uptimeMs = SystemClock.uptimeMillis();
        long uptimeOverallTimeInUs = 1000 * uptimeMs;

        // The results are in microseconds and are divided by 1000.0 below, so the JSON carries
        // milliseconds as doubles. For example, 3,600,000,000 µs becomes 3600000.0.
        long uptime = (long) invokeMethod(batteryStatsClass, batteryStats, "getBatteryUptime",
                                new Class[]{long.class}, new Object[]{uptimeOverallTimeInUs});

        long batteryRealtime = (long) invokeMethod(batteryStatsClass, batteryStats, "getBatteryRealtime",
                                new Class[]{long.class}, new Object[]{onBatteryTimeInUs});

        long timeRemainingUs = (long) invokeMethod(batteryStatsHelperClass, batteryStatsHelper, "getBatteryTimeRemaining");
        long chargeTimeRemainingUs = (long) invokeMethod(batteryStatsHelperClass, batteryStatsHelper, "getChargeTimeRemaining");

        // The JSON "isCharging" value is the negation of this result.
        boolean isOnBattery = (boolean) invokeMethod(batteryStatsClass, batteryStats, "getIsOnBattery");
        int dischargeCurrentLevel = (int) invokeMethod(batteryStatsClass, batteryStats, "getDischargeCurrentLevel");
        int dischargeStartLevel = (int) invokeMethod(batteryStatsClass, batteryStats, "getDischargeStartLevel");

        JSONObject object = new JSONObject().put("uptime", uptime / 1000.0)
                .put("realtime", batteryRealtime / 1000.0)
                .put("timeRemaining", timeRemainingUs / 1000.0)
                .put("chargeTimeRemaining", chargeTimeRemainingUs / 1000.0)
                .put("isCharging", !isOnBattery)
                .put("dischargeCurrent", dischargeCurrentLevel)
                .put("dischargeStart", dischargeStartLevel);
        return object.toString();
    }

    /**
     * Returns the battery usage stats of the selected package.
     *
     * @param packageName
     *            the package name to check for
     * @return an string containing detailed information about the stats.
     * @throws ConditionException
     *            is the power consumption detection has an error
     * @throws JSONException
     *            is any JSON-related error occurs when serializing the return values
     */
    @JavascriptInterface
    public String packageStats(String packageName) throws ConditionException, JSONException {
        // Only the helper is checked here, because this method never uses the stats object.
        if (batteryStatsHelper == null) {
            initBatteryStats();
        }

        JSONObject object = new JSONObject();
        // A null list, or no matching entry, yields "{}".
        List<Object> usageList = (List<Object>) invokeMethod(batteryStatsHelperClass, batteryStatsHelper, "getUsageList");
        if (usageList != null) {
            for (Object item : usageList) {
                Object drainTypeField = getField(item, "drainType");
                // drainType is compared through its string form, so only entries that print as
                // "APP" are examined.
                if (drainTypeField.toString().equals("APP")) {
                    int uid = (int) invokeMethod(batterySipperClass, item, "getUid");
                    // An unknown uid gives a null name, and that entry is skipped.
                    String name = packageManager.getNameForUid(uid);
                    if (name != null && name.equals(packageName)) {
                        long usageTime = (long) getField(item, "usageTime");
                        long cpuTime = (long) getField(item, "cpuTime");
                        long cpuFgTime = (long) getField(item, "cpuFgTime");

                        // "gauge" is ceil(usageTime * 100 / getMaxPower). For example, 250 and
                        // 1000 give ceil(25.0) = 25. A maximum of 0.0 produces a non-finite value,
                        // which JSONObject.put rejects with JSONException.
                        double usageTimes100 = ((long) getField(item, "usageTime") * 100);
                        double maxPower = (double) invokeMethod(batteryStatsHelperClass, batteryStatsHelper, "getMaxPower");
                        double usage = Math.ceil(usageTimes100 / maxPower);
                        long mobileActive = (long) getField(item, "mobileActive");
                        long mobileRxBytes = (long) getField(item, "mobileRxBytes");
                        long mobileTxBytes = (long) getField(item, "mobileTxBytes");

                        long wifiRunningTime = (long) getField(item, "wifiRunningTime");
                        long wifiRxBytes = (long) getField(item, "wifiRxBytes");
                        long wifiTxBytes = (long) getField(item, "wifiTxBytes");

                        object.put("usageTime", usageTime)
                              .put("cpuTime", cpuTime)
                              .put("cpuForegroundTime", cpuFgTime)
                              .put("gauge", usage)
                              .put("mobile", new JSONObject().put("active", mobileActive)
                                                   .put("rx", mobileRxBytes)
                                                   .put("tx", mobileTxBytes))
                              .put("wifi", new JSONObject().put("runningTime", wifiRunningTime)
                                                 .put("rx", wifiRxBytes)
                                                 .put("tx", wifiTxBytes));
                        // Only the first entry whose uid maps to the package is reported.
                        break;
                    }
                }
            }
        }
        return object.toString();
    }
}
