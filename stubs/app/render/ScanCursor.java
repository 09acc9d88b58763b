// Stand-in for the probe SDK (app.render): the colour box of a session, in scan lines and samples.
package app.render;

public interface ScanCursor {
    /** First line of the box (first of the horizontal pair). */
    int getStartLeft();

    /** Last line of the box (second of the horizontal pair). */
    int getStartTop();

    /** First sample of the box (first of the vertical pair). */
    int getStartRight();

    /** Number of samples in the box (second of the vertical pair). */
    int getStartBottom();

    void setHorizontal(int startLine, int endLine);

    void setVertical(int startSample, int length);
}
