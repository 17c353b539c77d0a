/*
 * Wraps framework window-inset, system-bar and process-exit APIs in static methods that only
 * forward their arguments.
 */
package cloud.ixvoro.mobile.phone;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

import java.util.List;

public abstract class CompatApis {


	public static List getHistoricalExitReasons(final ActivityManager activity) {
		// A null package means the calling app's own package, and 0 for pid and count asks for all
		// recorded exits.
		return activity.getHistoricalProcessExitReasons(null, 0, 0);
	}


	public static WindowInsetsAnimation.Bounds createInsetsBounds(final Insets lowerBound, final Insets upperBound) {
		return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
	}

	@SuppressWarnings("deprecation")
	public static WindowInsetsAnimation createInsetsAnimation(final int typeMask, final Interpolator interpolator, final long durationMillis) {
		return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
	}

	public static void setBuilderInsets(final WindowInsets.Builder builder, final int typeMask, final Insets insets) {
		builder.setInsets(typeMask, insets);
	}

	public static void setSystemBarsAppearance(final WindowInsetsController controller, final int appearance) {
		// The mask covers only the light status-bar and navigation-bar flags. Passing only the
		// status flag makes the status bar light and clears the light navigation-bar flag.
		controller.setSystemBarsAppearance(
			appearance,
			(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
				| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
		);
	}

	public static void noOp() {
		// Intentionally empty.
	}

}
