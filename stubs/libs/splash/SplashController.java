// Stands in for @capacitor/splash-screen's SplashScreen (its private config, window manager and views), which com.getcapacitor.ActionRunnable's splash kind reads.
package splash;

import android.view.View;
import android.view.WindowManager;

public class SplashController {
    public SplashConfig config;
    public WindowManager windowManager;
    public View splashView;
    public View progressView;
}
