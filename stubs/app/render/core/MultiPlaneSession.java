// Stand-in for the probe SDK (app.render.core): a session of a probe with several scan planes.
package app.render.core;

public interface MultiPlaneSession {
    int getPlane();

    void setPlane(int plane);

    boolean hasLimitedPlanes();
}
