/*
 * Passes the window's current attributes object to LayoutParamsHelper.configure.
 */
package unnamed;

import android.view.Window;

public class WindowConfigurator extends WindowSetup {
    @Override
    public void apply(final Window window) {
        LayoutParamsHelper.configure(window.getAttributes());
    }
}
