// Stands in for androidx.appcompat's AlertController.AlertParams (restricted) under the field names PduParser's dialog role reads.
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

public class DialogParams {
    public final Context context;
    public final LayoutInflater inflater;
    public View customView;
    public CharSequence title;
    public Drawable icon;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public ListAdapter adapter;
    public boolean singleChoice;
    public DialogInterface.OnClickListener itemClickListener;
    public int checkedItem;
    public View contentView;
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnKeyListener keyListener;

    public DialogParams(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
}
