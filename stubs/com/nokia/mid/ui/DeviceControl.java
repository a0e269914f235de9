package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibrator, a device the emulator does not have. It does nothing.
 */
public final class DeviceControl {
    public static void startVibra(int freq, long duration) {
    }
}
