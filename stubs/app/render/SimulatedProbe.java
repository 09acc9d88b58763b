// Stand-in for the ultrasound probe (the device): a simulated probe that connects a second after the
// registry is activated and, while running, acquires frames on the main thread, computing echoes,
// Doppler velocities and spectra from a simple phantom at the session's depth, gains and mode.
// Models whose series has an X ("SX-1C", "UX-1C") are the newer ones (Color-Ex, PW-Ex frames) and
// are convex probes with image controls; the others ("SL-1") are older linear probes.
package app.render;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.render.image.LineAlphabarImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SimulatedProbe {
    static final int LINES = 128, SAMPLES = 256, BINS = 128, SWEEP_LINES = 256, M_COLUMNS = 400;
    static final int FRAME_MS = 100, M_RATE = 100, HEART_RATE = 72;

    private final ProbeRegistry registry;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random(7);
    private final boolean ex;
    private final String model;
    final ScanProbe info;
    final ProbeSession session;
    /** PW spectrum lines and M-mode columns acquired so far, oldest first. */
    final ArrayDeque<byte[]> sweep = new ArrayDeque<>();
    final ArrayDeque<Column> mSweep = new ArrayDeque<>();
    private boolean connected;
    private final long startWall = System.currentTimeMillis(), startUptime = SystemClock.uptimeMillis();
    /** Time (s) of the next spectrum line and of the next M-line acquisition. */
    private double nextLine = -1, nextColumn = -1;

    static class Column {
        final byte[] echoes;
        final long time;

        Column(byte[] echoes, long time) {
            this.echoes = echoes;
            this.time = time;
        }
    }

    SimulatedProbe(ProbeRegistry registry, String model) {
        this.registry = registry;
        this.model = model;
        ex = model.matches("^.X-.*");
        info = ex ? new LinearProbe() : new ScanProbe();
        info.name = model + " 2417";
        info.channel = 6;
        info.linear = !ex;
        info.limit = ex;
        info.warning = true;
        info.cardiac = true;
        info.wifi5g = ex;
        info.depthTable.samples = SAMPLES;
        info.depthTable.depths = ex ? new int[]{40, 60, 80, 100, 120, 160, 200, 240} : new int[]{20, 30, 40, 50, 60, 80};
        info.probeFreq.fundamental = ex ? 3.5f : 7.5f;
        info.probeFreq.harmonic = ex ? 5.0f : 10.0f;
        info.doppler.frequency = ex ? 2.5f : 5.0f;
        // The highest PRF whose pulse still returns from the deepest point, with a 20 % margin.
        info.doppler.prfs = new float[info.depthTable.depths.length];
        for (int i = 0; i < info.doppler.prfs.length; i++) {
            info.doppler.prfs[i] = Math.min(8000, Math.round(0.8f * 770000 / info.depthTable.depths[i]));
        }
        session = new ProbeSession(this, info);
        session.setDepthIndex(session.depthIndex);
    }

    /** The probe is connected and scanning. */
    public boolean isActive() {
        return connected && !session.frozen;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isFrozen() {
        return session.frozen;
    }

    void connectLater() {
        handler.postDelayed(() -> {
            if (!registry.supports(model)) {
                ImageFrame.report("unknown probe " + model);
                return;
            }
            connected = true;
            registry.log("connected " + info.name);
            for (ProbeListener l : registry.listeners) l.onDeviceInfo(info);
            for (ProbeListener l : registry.listeners) l.onConnectionChanged(true);
            runStateChanged();
        }, 1000);
    }

    /** Stops the probe; the listeners it had hear it on the main thread. */
    void disconnect() {
        handler.removeCallbacksAndMessages(null);
        List<ProbeListener> listeners = new ArrayList<>(registry.listeners);
        handler.post(() -> {
            if (!connected) return;
            connected = false;
            for (ProbeListener l : listeners) l.onConnectionChanged(false);
        });
    }

    void runStateChanged() {
        handler.removeCallbacks(tick);
        if (!connected) return;
        for (ProbeListener l : registry.listeners) l.onRunStateChanged(!session.frozen);
        if (!session.frozen) handler.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!connected || session.frozen) return;
            ScanData data = acquire();
            for (ProbeListener l : registry.listeners) l.onFrame(data);
            handler.postDelayed(this, session.cardiac ? FRAME_MS / 2 : FRAME_MS);
        }
    };

    /** Seconds since the probe was made, on the clock that drives the frames. */
    private double now() {
        return (SystemClock.uptimeMillis() - startUptime) / 1000.0;
    }

    ScanData acquire() {
        double t = now();
        ProbeSession s = session;
        ScanData d;
        switch (s.mode) {
            case SessionState.MODE_BM:
                d = new BMScanData();
                break;
            case SessionState.MODE_COLOR:
                d = new ColorFrame();
                break;
            case SessionState.MODE_PDI:
                d = new PdiFrame();
                break;
            case SessionState.MODE_PW:
                d = ex ? new ProbeFrame() : new ScanFrame();
                break;
            default:
                d = info.limit ? new EnhanceData() : new ScanData();
        }
        d.time = new Date(startWall + (long) (t * 1000));
        d.gain = s.gain;
        d.depthIndex = s.depthIndex;
        d.imageFrame = info;
        d.info.id = s.mode + "/" + s.depthIndex;
        d.info.size.width = LINES;
        d.info.size.height = SAMPLES;
        d.header.shown = info.shown;
        d.header.writable = info.linear;
        d.samples = new byte[LINES * SAMPLES];
        for (int line = 0; line < LINES; line++) echoLine(line, t, d.samples, line * SAMPLES);
        if (d instanceof EnhanceData) {
            EnhanceData e = (EnhanceData) d;
            e.enhance = s.enhance;
            e.dynamicRange = s.dynamicRange;
            e.harmonic = s.harmonic;
            e.tgc = s.tgc.clone();
        }
        if (d instanceof ColorFrame) {
            ColorFrame c = (ColorFrame) d;
            c.ex = ex;
            fillMetrics(c.metrics);
            c.velocities = colorBox(t, false);
        } else if (d instanceof PdiFrame) {
            PdiFrame p = (PdiFrame) d;
            p.ex = ex;
            fillMetrics(p.metrics);
            p.powers = colorBox(t, true);
        } else if (d instanceof ScanFrame) {
            ScanFrame f = (ScanFrame) d;
            float prf = info.doppler.prfs[s.depthIndex];
            f.pw.scaleIndex = s.gateSample;
            f.pw.gain = s.colorGain;
            f.pw.steer = s.steer;
            f.pw.volume = s.gateSize;
            f.pw.angle = s.angle;
            f.pw.line = s.gateLine;
            f.pw.samples = spectrum(t, prf);
        } else if (d instanceof ProbeFrame) {
            ProbeFrame f = (ProbeFrame) d;
            f.pw.scaleIndex = s.gateSample;
            f.pw.gain = s.colorGain;
            f.pw.steer = s.steer;
            f.pw.gateSize = s.gateSize;
            f.pw.angle = s.angle;
            f.pw.prf = SessionState.PRFS[s.prfIndex];
            f.pw.frequency = info.doppler.frequency;
            f.pw.lineRate = f.pw.prf / 16;
            f.pw.line = s.gateLine;
            f.pw.spectrum = spectrum(t, f.pw.prf);
        } else if (d instanceof BMScanData) {
            ((BMScanData) d).sweep = mMode(t);
        }
        return d;
    }

    /** Depth (mm) of the image now shown. */
    private float depth() {
        return info.depthTable.depths[session.depthIndex];
    }

    /** Position (x lateral, z depth, mm) of a sample of a line; the beam direction (radians) in [2]. */
    private double[] position(double line, double sample) {
        double u = line / (LINES - 1) - 0.5;
        double r = sample * depth() / SAMPLES;
        if (info.linear) return new double[]{u * info.aperture, r, 0};
        double a = Math.toRadians(u * info.sectorAngle);
        double radius = info.apexRadius + r;
        return new double[]{radius * Math.sin(a), radius * Math.cos(a) - info.apexRadius, a};
    }

    /** Reflectivity of the phantom: tissue, a cyst, a pulsating bright inclusion, wires, two vessels. */
    private double reflectivity(double x, double z, double t) {
        if (inside(x, z, -10, 45, 8)) return 0.01;
        if (inside(x, z, 6, 85 + 3 * Math.sin(2 * Math.PI * HEART_RATE / 60.0 * t), 9)) return 0.9;
        if (Math.abs(x - 20) < 0.7 && Math.abs((z + 10) % 20 - 10) < 0.7) return 2.0;
        if (vessel(x, z)[0] > 0) return 0.03;
        return 0.25;
    }

    private static boolean inside(double x, double z, double cx, double cz, double r) {
        return (x - cx) * (x - cx) + (z - cz) * (z - cz) < r * r;
    }

    /**
     * Blood at a point: {share, flow angle}. Two vessels descend to the right, at 20 mm (radius 3,
     * 15 degrees) and 60 mm (radius 5, 20 degrees) under the middle of the probe; the share is 0
     * outside them and grows to 1 on their axis (parabolic flow); the angle is in radians.
     */
    private static double[] vessel(double x, double z) {
        double a = Math.toRadians(15), b = Math.toRadians(20);
        double shallow = 1 - Math.pow((z - 20 - Math.tan(a) * x) * Math.cos(a) / 3, 2);
        double deep = 1 - Math.pow((z - 60 - Math.tan(b) * x) * Math.cos(b) / 5, 2);
        return shallow > 0 ? new double[]{shallow, a} : new double[]{Math.max(0, deep), b};
    }

    /** Blood velocity (cm/s, along +x) on the vessel axis: 72 beats a minute, 60 cm/s systole, 15 diastole. */
    private static double flow(double t) {
        double phase = t * HEART_RATE / 60.0 % 1;
        return 15 + 45 * Math.exp(-Math.pow((phase - 0.15) / 0.06, 2));
    }

    /** Echoes of one line at time t, log-compressed to 0..255 after gain, TGC, focus and attenuation. */
    private void echoLine(int line, double t, byte[] out, int offset) {
        ProbeSession s = session;
        double focusDepth = depth() * (s.focus + 1) / (SessionState.FOCUS_COUNT + 1);
        int smooth = s.enhance + (s.harmonic ? 1 : 0);
        for (int i = 0; i < SAMPLES; i++) {
            double[] p = position(line, i);
            double refl = reflectivity(p[0], p[1], t);
            if (s.harmonic && refl < 0.05) refl /= 3;
            double speckle = 0;
            for (int k = -smooth; k <= smooth; k++) speckle += speckle(p[0], p[1] + k * 0.3);
            speckle = speckle / (2 * smooth + 1) * (0.9 + 0.2 * random.nextDouble());
            double db = 20 * Math.log10(refl * speckle + 1e-6) + (s.gain - 60)
                    + (s.tgc[i * 8 / SAMPLES] - 128) / 128.0 * 20
                    + 4 * Math.exp(-Math.pow((p[1] - focusDepth) / (0.15 * depth()), 2))
                    - 0.02 * p[1];
            double v = 255 * (db + 0.7 * s.dynamicRange) / s.dynamicRange;
            out[offset + i] = (byte) Math.max(0, Math.min(255, v));
        }
    }

    /** Fully developed speckle: an exponential random amplitude, fixed to the tissue (0.3 mm cells). */
    private static double speckle(double x, double z) {
        int h = (int) Math.floor(x * 3.3) * 73856093 ^ (int) Math.floor(z * 3.3) * 19349663;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        double u = ((h & 0xffff) + 0.5) / 65536.0;
        return -Math.log(u);
    }

    private void fillMetrics(ColorFrame.ColorMetrics m) {
        ProbeSession s = session;
        m.left = s.boxStartLine;
        m.right = s.boxEndLine;
        m.top = s.boxStartSample;
        m.bottom = s.boxStartSample + s.boxLength;
        m.steer = s.steer;
        m.gain = s.colorGain;
        m.prf = ex ? SessionState.PRFS[s.prfIndex] : info.doppler.prfs[s.depthIndex];
        m.frequency = info.doppler.frequency;
        m.wallFilter = SessionState.WALL_FILTERS[s.wallFilter];
        m.scaleValue = s.boxStartSample + s.boxLength / 2f;
    }

    /** Nyquist velocity (cm/s) at a PRF. */
    private float nyquist(float prf) {
        return 154000f * prf / (4 * info.doppler.frequency * 1e6f);
    }

    /** Velocity (cm/s, toward the probe positive) the beam of a line sees at a sample. */
    private double beamVelocity(int line, int sample, double t) {
        double[] p = position(line, sample);
        double[] blood = vessel(p[0], p[1]);
        double beam = p[2] + Math.toRadians(session.steer);
        return -flow(t) * blood[0] * Math.sin(beam + blood[1]);
    }

    /**
     * The colour box, line by line: the signed mean velocity (-127..127 of the Nyquist velocity,
     * aliasing beyond it) or the Doppler power (0..255). The wall filter removes slow flow, the
     * colour gain scales the power and below 20 % hides it.
     */
    private byte[] colorBox(double t, boolean power) {
        ProbeSession s = session;
        int lines = s.boxEndLine - s.boxStartLine + 1;
        byte[] out = new byte[lines * s.boxLength];
        float prf = ex ? SessionState.PRFS[s.prfIndex] : info.doppler.prfs[s.depthIndex];
        double vn = nyquist(prf);
        double wall = SessionState.WALL_FILTERS[s.wallFilter] * 154000.0 / (2 * info.doppler.frequency * 1e6);
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < s.boxLength; i++) {
                int line = s.boxStartLine + l, sample = s.boxStartSample + i;
                double v = beamVelocity(line, sample, t);
                double[] p = position(line, sample);
                double share = vessel(p[0], p[1])[0];
                if (share <= 0 || Math.abs(v) < wall || s.colorGain < 20) continue;
                if (power) {
                    out[l * s.boxLength + i] = (byte) Math.min(255, 255 * share * s.colorGain / 60);
                } else {
                    double q = v / vn * 127;
                    q = ((q + 128) % 256 + 256) % 256 - 128;
                    out[l * s.boxLength + i] = (byte) Math.max(-127, Math.min(127, q));
                }
            }
        }
        return out;
    }

    /**
     * Adds the spectrum lines acquired since the last frame (PRF/16 lines a second) to the sweep and
     * returns the sweep: lines of 128 bins, bin 64 zero velocity, bin 0 and 127 the Nyquist limits.
     */
    private byte[] spectrum(double t, float prf) {
        ProbeSession s = session;
        double vn = nyquist(prf);
        if (nextLine < 0 || nextLine < t - 1) nextLine = t;
        for (; nextLine <= t; nextLine += 16 / prf) {
            double tk = nextLine;
            double v = 0, n = 0;
            for (int i = s.gateSample; i < s.gateSample + s.gateSize; i++) {
                v += beamVelocity(s.gateLine, i, tk);
                double[] p = position(s.gateLine, i);
                n += vessel(p[0], p[1])[0];
            }
            double mean = v / s.gateSize, share = n / s.gateSize;
            double centre = 64 + mean / vn * 64, width = 2 + 6 * share;
            byte[] line = new byte[BINS];
            for (int b = 0; b < BINS; b++) {
                double a = share * Math.exp(-Math.pow((b - centre) / width, 2)) * 255 * s.colorGain / 50
                        + 12 * random.nextDouble();
                line[b] = (byte) Math.min(255, a);
            }
            sweep.addLast(line);
            if (sweep.size() > SWEEP_LINES) sweep.removeFirst();
        }
        byte[] out = new byte[sweep.size() * BINS];
        int i = 0;
        for (byte[] line : sweep) System.arraycopy(line, 0, out, BINS * i++, BINS);
        return out;
    }

    /** Adds the M-line acquisitions (100 a second) since the last frame to the M-mode sweep. */
    private LineAlphabarImage mMode(double t) {
        if (nextColumn < 0 || nextColumn < t - 1) nextColumn = t;
        for (; nextColumn <= t; nextColumn += 1.0 / M_RATE) {
            double tk = nextColumn;
            byte[] echoes = new byte[SAMPLES];
            echoLine(session.selectedIndex, tk, echoes, 0);
            mSweep.addLast(new Column(echoes, startWall + (long) (tk * 1000)));
            if (mSweep.size() > M_COLUMNS) mSweep.removeFirst();
        }
        byte[][] columns = new byte[M_COLUMNS][];
        long[] times = new long[M_COLUMNS];
        int c = M_COLUMNS - mSweep.size();
        for (Column column : mSweep) {
            columns[c] = column.echoes;
            times[c++] = column.time;
        }
        return new LineAlphabarImage(columns, times, SAMPLES);
    }
}
