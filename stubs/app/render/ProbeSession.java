// Stand-in for the probe SDK (app.render): the session object the simulated probe hands out; it is
// also the session's render layout, TGC, planes, colour box and PW sample volume.
package app.render;

import app.render.core.GainState;
import app.render.core.MultiPlaneSession;

public class ProbeSession extends SessionState implements AbsLayoutRender, AbsLayoutRenderBase, GainState,
        MultiPlaneSession, ScanCursor, ViewportSettings, CursorItem {
    boolean cardiac;
    int probeType;
    boolean packActive;
    int packMode;

    ProbeSession(SimulatedProbe probe, ImageFrame frame) {
        super(probe, frame);
        probeType = frame.isDual() ? 1 : 0;
    }

    /** Harmonic imaging can still be changed on a frozen image of a probe with image controls. */
    public boolean isEditable() {
        return frame.hasLimit();
    }

    public boolean isPackActive() {
        return packActive;
    }

    public int getMode() {
        return packMode;
    }

    /** Leaves the pack mode and scans again. */
    public void resume() {
        packActive = false;
        setFrozen(false);
    }

    public void setPackMode(boolean active, int mode, int unused) {
        packActive = active && frame.hasPack();
        packMode = mode;
    }

    /** Cardiac mode doubles the frame rate. */
    @Override
    public void setCardiacMode(boolean on) {
        cardiac = on;
    }

    @Override
    public void setProbeType(int type) {
        probeType = type;
    }

    @Override
    public void setGain(int value, int band) {
        tgc[band] = Math.max(0, Math.min(255, value));
    }

    @Override
    public int getPlane() {
        return plane;
    }

    @Override
    public void setPlane(int plane) {
        this.plane = plane;
    }

    @Override
    public boolean hasLimitedPlanes() {
        return !frame.hasPack();
    }

    @Override
    public int getStartLeft() {
        return boxStartLine;
    }

    @Override
    public int getStartTop() {
        return boxEndLine;
    }

    @Override
    public int getStartRight() {
        return boxStartSample;
    }

    @Override
    public int getStartBottom() {
        return boxLength;
    }

    /** Moves or resizes the box across the lines; it stays inside the image and at least 4 lines wide. */
    @Override
    public void setHorizontal(int startLine, int endLine) {
        int lines = SimulatedProbe.LINES;
        if (endLine - startLine < 4) return;
        if (startLine < 0) {
            endLine -= startLine;
            startLine = 0;
        }
        if (endLine > lines - 1) {
            startLine = Math.max(0, startLine - (endLine - lines + 1));
            endLine = lines - 1;
        }
        boxStartLine = startLine;
        boxEndLine = endLine;
    }

    @Override
    public void setVertical(int startSample, int length) {
        int samples = SimulatedProbe.SAMPLES;
        length = Math.max(4, Math.min(samples, length));
        boxStartSample = Math.max(0, Math.min(samples - length, startSample));
        boxLength = length;
    }

    @Override
    public int getPanX() {
        return gateLine;
    }

    @Override
    public int getPanY() {
        return gateSample;
    }

    @Override
    public int getPanZ() {
        return gateSize;
    }

    @Override
    public void setPanX(int line) {
        gateLine = Math.max(0, Math.min(SimulatedProbe.LINES - 1, line));
    }

    @Override
    public void setPanY(int sample, int size) {
        setGateSize(size);
        gateSample = Math.max(0, Math.min(SimulatedProbe.SAMPLES - gateSize, sample));
    }

    @Override
    public int getCursorX() {
        return gateLine;
    }

    @Override
    public int getCursorY() {
        return gateSample;
    }

    /** The spectrum of the old gate position no longer applies: the sweep starts again. */
    @Override
    public void beginDrag() {
        probe.sweep.clear();
    }

    @Override
    public void setCursorX(int line) {
        setPanX(line);
    }

    @Override
    public void setCursorY(int sample) {
        setPanY(sample, gateSize);
    }
}
