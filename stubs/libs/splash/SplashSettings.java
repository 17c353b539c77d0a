// Stands in for @capacitor/splash-screen's SplashScreenSettings (its private fadeInDuration).
package splash;

public class SplashSettings {
    public Integer fadeInDuration;
}
