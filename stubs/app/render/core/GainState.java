// Stand-in for the probe SDK (app.render.core): the time-gain compensation of a session.
package app.render.core;

public interface GainState {
    /** Sets the gain of one of the eight depth bands (0 nearest), value 0..255. */
    void setGain(int value, int band);
}
