// Stand-in for Nokia's UI API, which no registry serves.
package com.nokia.mid.ui;

public abstract class FullCanvas extends javax.microedition.lcdui.Canvas {
    public FullCanvas() {
    }
}
