// Stand-in for the probe SDK (app.render): a render layout whose probe type (0 convex, 1 linear) can be set.
package app.render;

public interface AbsLayoutRenderBase {
    void setProbeType(int type);
}
