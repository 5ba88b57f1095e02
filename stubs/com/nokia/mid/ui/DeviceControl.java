// Stand-in for Nokia's UI API, which no registry serves.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
