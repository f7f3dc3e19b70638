/*
 * Lets condition scripts read the audio effect states and the ringer mode. Each call queries again
 * through the stored context, so no result is cached between calls.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.util.AudioEffects;

/**
 * JavaScript condition bindings for the audio settings.
 */
public class Audio {

    public static final String NAME = "_Audio";

    private final Context context;

    public Audio(Context context) {
        this.context = context;
    }

    /**
     * 1 when ClearAudio+ is on, 0 when off, -1 when the device lacks it.
     */
    @JavascriptInterface
    public int clearAudioPlus() {
        // The -1, 0 and 1 codes come straight from AudioEffects; nothing here maps them.
        return AudioEffects.getClearAudioPlusState(context);
    }

    /**
     * The DSEE HX state, -1 when the device lacks it.
     */
    @JavascriptInterface
    public int dseeHx() {
        return AudioEffects.getDseeHxState(context);
    }

    /**
     * AudioManager.RINGER_MODE_SILENT (0), _VIBRATE (1) or _NORMAL (2).
     */
    @JavascriptInterface
    public int ringerMode() {
        // The AudioManager is looked up on each call rather than held in a field.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }
}
