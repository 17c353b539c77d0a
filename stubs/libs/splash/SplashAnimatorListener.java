// Stands in for @capacitor/splash-screen's fade-in animator listener (an R8 lambda class of SplashScreen.show).
package splash;

import android.animation.AnimatorListenerAdapter;

public abstract class SplashAnimatorListener extends AnimatorListenerAdapter {}
