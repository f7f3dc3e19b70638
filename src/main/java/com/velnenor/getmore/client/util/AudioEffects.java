package com.velnenor.getmore.client.util;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.velnenor.audioeffect.ClearAudioPlus;

/**
 * Helper class to get status of audio effects (clear audio+ and dsee hx)
 *
 */
public class AudioEffects {

    /**
     * Returns the parsed "dsee_hx_state" value. The result is 0 when the parameter string is empty
     * or not in "key=value" form, and -1 when the API is missing or any step throws.
     */
    public static int getDseeHxState(final Context context) {
        int result = -1;

        try {
            // Throws if the audio effect API is missing on this device
            ReflectionUtils.isMethodAvailable("com.velnenor.audioeffect", "DseeHxSettings.isSettingAvailable", null);
            AudioManager audioManager =
                    (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            String stateString = audioManager.getParameters("dsee_hx_state");
            result = parseSettingValue(stateString);
        } catch (Exception unavailable) {
            // It's absolutely normal to get a Exception on some devices
            // Just act as there is no dsee_hx_state value available
        }
        return result;
    }

    private static int parseSettingValue(final String result) {
        int value = 0;
        if (!TextUtils.isEmpty(result)) {
            // Only a value that splits into exactly two parts is parsed, e.g. "dsee_hx_state=1"
            // gives 1. A non-numeric value throws, and the caller turns that into -1.
            String[] resultArr = result.split("=");

            if (resultArr.length == 2) {
                value = Integer.parseInt(resultArr[1]);
            }
        }
        return value;
    }

    /**
     * Returns 1 only when the setting is global and currently on, 0 otherwise, and -1 when the
     * class is missing or any call throws.
     */
    public static int getClearAudioPlusState(final Context context) {
        int result = -1;

        try {
            // Throws if the audio effect API is missing on this device
            ReflectionUtils.isMethodAvailable("com.velnenor.audioeffect", "ClearAudioPlus.isGlobalSetting", null);
            ClearAudioPlus clearAudioPlus = new ClearAudioPlus(context);

            if (clearAudioPlus.isGlobalSetting() && clearAudioPlus.getCurrentState()) {
                return 1;
            }
            result = 0;
        } catch (Exception unavailable) {
            // It's absolutely normal to get a Exception on some devices
            // Just act as there is no clear audio+ state available
        }
        return result;
    }

}
