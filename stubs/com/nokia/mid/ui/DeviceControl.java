/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves: startVibra
 * hands the vibration to MicroEmulator's current device, as MIDP 2's Display.vibrate does. The
 * device is asked of the emulator's own DeviceFactory, from any thread: the class loader that
 * MicroEmulator's window gives the MIDlet holds its own copy of that class, without a device.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /** Vibrates for duration ms; the frequency (0 to 100) has no MIDP 2 equivalent. */
    public static void startVibra(int freq, long duration) throws Exception {
        ClassLoader emulator = ClassLoader.getSystemClassLoader();
        Object device = emulator.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        // Frequency is ignored; Nokia's checks its 0–100 range.
        emulator.loadClass("org.microemu.device.Device").getMethod("vibrate", int.class).invoke(device, (int) duration);
    }
}
