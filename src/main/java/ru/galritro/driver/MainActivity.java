/*
 * Sets up the app's single screen and reports foreground state to a DriverRepository. onCreate
 * styles the system bars through an API-level-specific implementation cached in y10.c. It then
 * puts ContentLambda's content into a zn view, reusing one already at the content root, and
 * registers this activity in the decor view's owner tags where they are unset. onResume reports
 * "active" and onPause reports "background" to the repository, so the reported state follows
 * whether the activity is in the foreground.
 */
package ru.galritro.driver;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ru.galritro.driver.data.DriverRepository;

import unnamed.ActivityLambda;
import unnamed.ContentLambda;
import unnamed.a20;
import unnamed.ax1;
import unnamed.b20;
import unnamed.c20;
import unnamed.d20;
import unnamed.fh1;
import unnamed.ks1;
import unnamed.kx1;
import unnamed.mm;
import unnamed.nm;
import unnamed.nx1;
import unnamed.ps1;
import unnamed.wm;
import unnamed.y10;
import unnamed.z10;
import unnamed.zn;

public final class MainActivity extends mm {
    public static final int $stable = 0;

    /**
     * Holder built from an ActivityLambda initializer; every use casts its getValue() result to
     * DriverRepository.
     */
    public final ks1 repository;

    public MainActivity() {
        ActivityLambda initializer = new ActivityLambda(this, 5);
        repository = new ks1(initializer);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge: transparent status bar, scrimmed navigation bar
        fh1 statusBarDarkMode = new fh1(28);
        ps1 statusBarStyle = new ps1(0, 0, statusBarDarkMode);
        // Only the navigation bar gets these scrim colours, while the status bar style is built
        // with zeros.
        int lightScrim = y10.a;
        int darkScrim = y10.b;
        fh1 navigationBarDarkMode = new fh1(28);
        ps1 navigationBarStyle = new ps1(lightScrim, darkScrim, navigationBarDarkMode);
        View decorView = getWindow().getDecorView();
        Resources statusResources = decorView.getResources();
        // Each bar's dark flag comes from its fh1 reading the decor view's resources.
        boolean statusBarDark = (Boolean) statusBarDarkMode.d(statusResources);
        Resources navigationResources = decorView.getResources();
        boolean navigationBarDark = (Boolean) navigationBarDarkMode.d(navigationResources);

        // Pick the implementation for the running API level once and cache it
        z10 edgeToEdge = y10.c;
        // The implementation is chosen only while y10.c is null and then stored there, so later
        // calls reuse it. For example, on API 31 the 35 check fails and the 30 check passes,
        // giving c20.
        if (edgeToEdge == null) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 35) {
                edgeToEdge = new d20();
            } else if (sdk >= 30) {
                edgeToEdge = new c20();
            } else if (sdk >= 29) {
                edgeToEdge = new b20();
            } else if (sdk >= 28) {
                edgeToEdge = new a20();
            } else {
                edgeToEdge = new z10();
            }
            y10.c = edgeToEdge;
        }
        Window window = getWindow();
        edgeToEdge.b(statusBarStyle, navigationBarStyle, window, decorView, statusBarDark, navigationBarDark);
        Window adjustedWindow = getWindow();
        // Runs after b has applied both styles to the same window.
        edgeToEdge.a(adjustedWindow);

        // Set the composable content, reusing an existing view if there is one
        ContentLambda contentLambda = new ContentLambda(this, 0);
        wm content = new wm(-890567313, contentLambda, true);
        ViewGroup.LayoutParams defaultParams = nm.a;
        View childAt = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        zn existingView;
        if (childAt instanceof zn) {
            existingView = (zn) childAt;
        } else {
            existingView = null;
        }
        // A zn already in place only has its content replaced, and the early return skips the
        // owner tags and setContentView.
        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }
        zn composeView = new zn(this);
        composeView.setParentCompositionContext(null);
        composeView.setContent(content);

        // Register this activity as the view tree owner where none is set
        View rootView = getWindow().getDecorView();
        // A tag is set only when its lookup returns null, so an owner that is already registered
        // is kept.
        if (ax1.g(rootView) == null) {
            rootView.setTag(2131099765, this);
        }
        if (nx1.d(rootView) == null) {
            rootView.setTag(2131099769, this);
        }
        if (kx1.d(rootView) == null) {
            rootView.setTag(2131099768, this);
        }
        setContentView(composeView, nm.a);
    }

    @Override
    public final void onResume() {
        // super.onResume runs first, and the "active" report follows it.
        super.onResume();
        ((DriverRepository) repository.getValue()).updateAppState("active");
    }

    @Override
    public final void onPause() {
        ((DriverRepository) repository.getValue()).updateAppState("background");
        super.onPause();
    }
}
