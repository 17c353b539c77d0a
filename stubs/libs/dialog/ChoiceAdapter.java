// Stands in for androidx.appcompat's AlertController.CheckedItemAdapter (private), which PduParser's dialog role builds when no adapter is given.
package dialog;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ChoiceAdapter extends ArrayAdapter<CharSequence> {
    public ChoiceAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
