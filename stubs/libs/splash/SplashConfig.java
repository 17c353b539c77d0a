// Stands in for @capacitor/splash-screen's SplashScreenConfig (its private immersive/fullScreen/showProgress flags).
package splash;

public class SplashConfig {
    public boolean immersive;
    public boolean fullScreen;
    public boolean showProgress;
}
