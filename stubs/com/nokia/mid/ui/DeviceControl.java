/*
 * Stand-in for the Nokia UI API's DeviceControl (backlight), which no registry serves.
 * The backlight is part of the phone, not of JetPlayer: there is none here, so
 * setLights does nothing. Only the member that JetPlayer calls is present.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
