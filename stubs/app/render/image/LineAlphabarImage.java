// Stand-in for the probe SDK (app.render.image): an M-mode sweep image. Each column is one
// acquisition of the M line (gray echoes, top = skin), and `dates` tells when each was acquired.
package app.render.image;

import android.graphics.Bitmap;

import java.util.Date;

public class LineAlphabarImage {
    public static class Dates {
        final long[] times;

        Dates(long[] times) {
            this.times = times;
        }

        /** Acquisition time at a position across the image, in percent of its width; null if none. */
        public Date dateAt(int percent) {
            if (percent < 0 || percent > 100) return null;
            int column = Math.min(times.length - 1, percent * times.length / 100);
            return times[column] == 0 ? null : new Date(times[column]);
        }
    }

    public final Bitmap bitmap;
    public final Dates dates;

    /** columns[c] holds the echoes (0..255) of column c, acquired at times[c] (0 = empty). */
    public LineAlphabarImage(byte[][] columns, long[] times, int height) {
        int[] pixels = new int[columns.length * height];
        for (int c = 0; c < columns.length; c++) {
            for (int y = 0; y < height; y++) {
                int v = columns[c] == null ? 0 : columns[c][y * columns[c].length / height] & 0xff;
                pixels[y * columns.length + c] = 0xff000000 | v << 16 | v << 8 | v;
            }
        }
        bitmap = Bitmap.createBitmap(pixels, columns.length, height, Bitmap.Config.ARGB_8888);
        dates = new Dates(times);
    }
}
