/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves: startVibra
 * hands the vibration to the MIDP 2 Display of the running MIDlet.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;

public class DeviceControl {

    /** Vibrates for duration ms; the frequency (0 to 100) has no MIDP 2 equivalent. */
    public static void startVibra(int freq, long duration) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate((int) duration);
    }
}
