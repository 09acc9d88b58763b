/*
 * Pairs a scan with its own new GraphicGroup. The no-argument constructor leaves data null.
 */
package com.valvatix.valvatix;

import app.render.ScanData;

public class ViewData {
    public ScanData data;
    public GraphicGroup settings;

    public ViewData() {
        settings = new GraphicGroup();
    }

    public ViewData(ScanData data) {
        settings = new GraphicGroup();
        this.data = data;
    }
}
