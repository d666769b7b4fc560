/*
 * Builds a single-choice list dialog on top of TextListDialog. The constructor stores the title,
 * the choice strings and a DialogInterface listener, and populateList fills the dialog's ListView
 * with one row per string and wires the tap handler. The dialog shows no message text, since
 * getMessageText returns null.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists choices under a title. Tapping one passes its index to the listener and closes the dialog.
 */
public class ChoiceDialog extends TextListDialog {
    public final int titleResId;
    public final String[] items;
    public final DialogInterface.OnClickListener listener;

    public ChoiceDialog(Context context, int titleResId, String[] items, DialogInterface.OnClickListener listener) {
        super(context);
        this.titleResId = titleResId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public String getMessageText() {
        return null;
    }

    @Override
    public void populateList(ListView listView) {
        // Each string becomes one list_entry row with its text in the text view, so row positions
        // match the indices of items.
        listView.setAdapter(new ArrayAdapter<>(getContext(), LayoutIds.list_entry, ViewIds.text, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dismiss is called before the listener runs; the listener gets this dialog and
                // the tapped index, e.g. 2 for the third string.
                dismiss();
                listener.onClick(ChoiceDialog.this, position);
            }
        });
    }
}
