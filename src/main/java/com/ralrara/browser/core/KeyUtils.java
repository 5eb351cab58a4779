/*
 * Keeps a lookup table that marks certain Android key codes as system keys, such as navigation,
 * call, volume, modifier and menu keys. The table is built once when the class loads and is sized
 * to the largest key code the running platform reports. isSystemKey is then a single array read.
 */
package com.ralrara.browser.core;

import android.view.KeyEvent;

public class KeyUtils {

    /**
     * One slot for every key code from 0 through the platform's maximum.
     */
    static int nKeys = KeyEvent.getMaxKeyCode()+1;
    
    static boolean[] systemks = new boolean[nKeys];
    
    static {
        
        int i;
        // Every entry starts as false, so only the codes listed below count as system keys.
        for (i=0; i<nKeys; i++) {
            systemks[i] = false;
        }
        
        systemks[KeyEvent.KEYCODE_ALT_LEFT] = true;
        systemks[KeyEvent.KEYCODE_ALT_RIGHT] = true;
        systemks[KeyEvent.KEYCODE_BACK] = true;
        systemks[KeyEvent.KEYCODE_CALL] = true;
        systemks[KeyEvent.KEYCODE_CAMERA] = true;
        systemks[KeyEvent.KEYCODE_DPAD_CENTER] = true;
        systemks[KeyEvent.KEYCODE_DPAD_DOWN] = true;
        systemks[KeyEvent.KEYCODE_DPAD_LEFT] = true;
        systemks[KeyEvent.KEYCODE_DPAD_RIGHT] = true;
        systemks[KeyEvent.KEYCODE_DPAD_UP] = true;
        systemks[KeyEvent.KEYCODE_ENDCALL] = true;
        systemks[KeyEvent.KEYCODE_ENVELOPE] = true;
        systemks[KeyEvent.KEYCODE_EXPLORER] = true;
        systemks[KeyEvent.KEYCODE_FOCUS] = true;
        systemks[KeyEvent.KEYCODE_HEADSETHOOK] = true;
        systemks[KeyEvent.KEYCODE_HOME] = true;
        systemks[KeyEvent.KEYCODE_MENU] = true;
        systemks[KeyEvent.KEYCODE_NOTIFICATION] = true;
        systemks[KeyEvent.KEYCODE_SEARCH] = true;
        systemks[KeyEvent.KEYCODE_SHIFT_LEFT] = true;
        systemks[KeyEvent.KEYCODE_SHIFT_RIGHT] = true;
        systemks[KeyEvent.KEYCODE_SOFT_LEFT] = true;
        systemks[KeyEvent.KEYCODE_SOFT_RIGHT] = true;
        systemks[KeyEvent.KEYCODE_SYM] = true;
        systemks[KeyEvent.KEYCODE_UNKNOWN] = true;
        systemks[KeyEvent.KEYCODE_VOLUME_DOWN] = true;
        systemks[KeyEvent.KEYCODE_VOLUME_UP] = true;
 
        
    }
    
    /**
     * The code must lie between 0 and the maximum key code; a negative or larger code throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isSystemKey(int code) {
        return (systemks[code]);
    }
}
