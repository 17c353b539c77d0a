// Stands in for @capacitor/splash-screen's hide-animation listener, which TaskRunnable's default kind sets on the fade.
package animation;

import android.animation.Animator;

public interface FadeListener extends Animator.AnimatorListener {
}
