/*
 * Stand-in for the device's ClearAudio+ audio effect library, which only the device's firmware
 * has: a plain stand-in for a device whose global effect is switched off.
 */
package com.velnenor.audioeffect;

import android.content.Context;

public class ClearAudioPlus {

    public ClearAudioPlus(Context context) {
    }

    public boolean isGlobalSetting() {
        return true;
    }

    /**
     * Fixed at off here; the device's real effect state is never read.
     */
    public boolean getCurrentState() {
        return false;
    }
}
