// Stand-in for the probe SDK (app.render): a render layout whose cardiac mode can be switched.
package app.render;

public interface AbsLayoutRender {
    void setCardiacMode(boolean on);
}
