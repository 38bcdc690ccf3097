/*
 * Styles a window's system bars, setting bar colors and light or dark icon appearance from two
 * `BarStyle` values and two dark flags.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

public class StatusBarStyler {
    public void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view, boolean darkStatusBar, boolean darkNavigationBar) {
        // Decor fitting is turned off before the bar colors and appearance are set.
        WindowSupport.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(darkStatusBar ? statusBarStyle.darkColor : statusBarStyle.lightColor);
        window.setNavigationBarColor(darkNavigationBar
                ? navigationBarStyle.darkColor
                : navigationBarStyle.lightColor);

        int sdkInt = Build.VERSION.SDK_INT;
        InsetsAppearance insetsController;

        // The appearance helper depends on the SDK level: 35 and up, 30 to 34, or the base helper
        // below 30. For example, SDK 33 uses `InsetsAppearanceApi30`.
        if (sdkInt >= 35) {
            insetsController = new InsetsAppearanceApi35(window);
        } else if (sdkInt >= 30) {
            insetsController = new InsetsAppearanceApi30(window);
        } else {
            insetsController = new InsetsAppearanceBase(window);
        }

        // Light bars are requested exactly when the matching dark flag is false.
        insetsController.setLightStatusBars(!darkStatusBar);
        insetsController.setLightNavigationBars(!darkNavigationBar);
    }

    public void adjustLayoutInDisplayCutoutMode(Window window) {
    }
}
