// Stands in for @capacitor/splash-screen's SplashScreen (its private spinner and image views), which TaskRunnable's default kind fades out.
package animation;

import android.view.View;

public class FadeController {
    public View backgroundView;
    public View view;
}
