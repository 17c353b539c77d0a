// Stands in for @capacitor/splash-screen's API 30 system-bar lambdas (kind 0: immersive, hides the system bars; 1: full screen, hides the status bar).
package splash;

import android.app.Activity;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class SystemUiRunnable implements Runnable {
    private final SplashController splash;
    private final Activity activity;
    private final int kind;

    public SystemUiRunnable(SplashController splash, Activity activity, int kind) {
        this.splash = splash;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController controller = splash.splashView.getWindowInsetsController();
        if (controller == null) return;
        controller.hide(kind == 0 ? WindowInsets.Type.systemBars() : WindowInsets.Type.statusBars());
        if (kind == 0) controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
