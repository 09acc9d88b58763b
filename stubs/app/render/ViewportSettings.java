// Stand-in for the probe SDK (app.render): the PW sample volume: line (X), depth (Y) and gate size (Z).
package app.render;

public interface ViewportSettings {
    int getPanX();

    int getPanY();

    int getPanZ();

    void setPanX(int line);

    void setPanY(int sample, int gateSize);
}
