// Stand-in for the probe SDK (app.render): a volume (4D) render layout.
package app.render;

public interface AbsLayoutRender4D extends AbsLayoutRenderBase4D, AbsLayoutRenderBase, AbsLayoutRender {
}
