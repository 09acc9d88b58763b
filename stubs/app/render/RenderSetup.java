// Stand-in for the probe SDK (app.render): prepares the render context the image processors draw with.
package app.render;

import android.content.Context;

import androidx.renderscript.RenderScript;

public class RenderSetup {
    static RenderScript renderScript;

    public static synchronized void install(Context context) {
        if (renderScript == null) renderScript = RenderScript.create(context);
    }
}
