// Stands in for androidx.appcompat's AlertDialog as PduParser's dialog role builds it (its package-private resolveDialogTheme and AlertController field).
package dialog;

import android.app.Dialog;
import android.content.Context;

public class AppDialog extends Dialog {
    public DialogController controller;

    public AppDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static int resolveTheme(Context context, int resId) {
        return resId;
    }
}
