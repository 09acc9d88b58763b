// Stand-in for the probe SDK (app.render): marks a volume (4D) render layout.
package app.render;

public interface AbsLayoutRenderBase4D {
}
