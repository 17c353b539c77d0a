// Stands in for androidx.appcompat's AlertController (package-private; its title, icon, button, list and view fields), which PduParser's dialog role fills.
package dialog;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DialogController {
    public View customTitleView;
    public CharSequence title;
    public TextView titleView;
    public Drawable icon;
    public ImageView iconView;
    public Handler handler;
    public CharSequence positiveButtonText;
    public Message positiveButtonMessage;
    public int listLayout;
    public int singleChoiceLayout;
    public int listItemLayout;
    public ListAdapter adapter;
    public int checkedItem;
    public ListView listView;
    public View view;
    public boolean hasCustomPadding;
}
