// Stand-in for the probe SDK (app.render): the PW-Ex sample volume position, in lines and samples.
package app.render;

public interface CursorItem {
    int getCursorX();

    int getCursorY();

    /** Starts a drag: the frames keep coming while the cursor moves. */
    void beginDrag();

    void setCursorX(int line);

    void setCursorY(int sample);
}
