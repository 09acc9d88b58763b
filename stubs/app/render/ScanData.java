// Stand-in for the probe SDK (app.render): one frame from the probe. The base class is a B-mode frame:
// `samples` holds `info.size.width` scan lines of `info.size.height` echo samples (0..255), line by line.
package app.render;

import java.util.Date;

public class ScanData {
    public static class Size {
        public int width;
        public int height;
    }

    public static class Info {
        /** Acquisition id: frames of one acquisition (same mode and depth) share it. */
        public String id;
        public Size size = new Size();
    }

    public static class Header {
        boolean shown, writable;

        public boolean isShown() {
            return shown;
        }

        /** The probe lets the user steer (the colour box or the PW line). */
        public boolean isWritable() {
            return writable;
        }
    }

    public Date time;
    public int gain;
    public int depthIndex;
    public ImageFrame imageFrame;
    public Info info = new Info();
    public Header header = new Header();
    public byte[] samples;

    public boolean isRecordMode() {
        return this instanceof BMScanData;
    }

    public boolean isEnhance() {
        return this instanceof EnhanceData;
    }

    public boolean isColor() {
        return this instanceof ColorFrame;
    }

    public boolean isColorAlt() {
        return this instanceof PdiFrame && !((PdiFrame) this).ex;
    }

    public boolean isColorEx() {
        return this instanceof ColorFrame && ((ColorFrame) this).ex;
    }

    public boolean isColorExAlt() {
        return this instanceof PdiFrame && ((PdiFrame) this).ex;
    }

    public boolean isPw() {
        return this instanceof ScanFrame;
    }

    public boolean isPwEx() {
        return this instanceof ProbeFrame;
    }
}
