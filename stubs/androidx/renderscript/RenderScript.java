// Stand-in for androidx.renderscript.RenderScript (the RenderScript support runtime, not served by any
// registry). Here the kernels run as plain Java on the CPU, so a context holds no state.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    /**
     * The context is ignored and no runtime is started, unlike RenderScript.create.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
