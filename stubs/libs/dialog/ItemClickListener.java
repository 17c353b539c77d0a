// Stands in for AlertController.AlertParams' list item-click listener (an anonymous class), which PduParser's dialog role sets on the list.
package dialog;

import android.view.View;
import android.widget.AdapterView;

public class ItemClickListener implements AdapterView.OnItemClickListener {
    public ItemClickListener(DialogParams params, DialogController controller) {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
