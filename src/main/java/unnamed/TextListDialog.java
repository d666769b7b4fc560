/*
 * A dialog base class that shows an optional message above a list, with subclasses supplying the
 * title resource, the message text and the list contents. onCreate builds the view in a fixed
 * order: inflate the layout, fill or hide the message, let populateList attach an adapter, then
 * cap the list height in portrait. After that it hands the view to setDialogView and then to the
 * parent's onCreate. onCreate is final, so subclasses customise the dialog only through the three
 * abstract methods.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public abstract class TextListDialog
        extends TitledDialog {

    public TextListDialog(
            Context context) {
        super(context);
    }

    public abstract int getTitleResId();

    public abstract String getMessageText();

    public abstract void populateList(
            ListView listView);

    public final void onCreate(
            Bundle savedInstanceState) {

        setTitle(getTitleResId());

        View content =
                LayoutInflater.from(
                        getContext())
                        .inflate(
                                LayoutIds.text_list,
                                null,
                                false);

        TextView messageText = (TextView)
                content.findViewById(
                        ViewIds.text);

        String message =
                getMessageText();
        // A null or empty message hides the text view with GONE, so it takes no space above the
        // list.
        if (TextUtils.isEmpty(message)) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setText(message);
        }

        ListView listView =
                (ListView) content.findViewById(
                        ViewIds.entry_list);

        listView.setDivider(null);
        // The scrollbar stays visible, so the user can see that a height-capped list scrolls.
        listView.setScrollbarFadingEnabled(false);
        // populateList must set an adapter, because the height check below calls
        // getAdapter().getCount() without a null check.
        populateList(listView);

        boolean portrait =
                getContext()
                        .getResources()
                        .getConfiguration()
                        .orientation
                        == Configuration.ORIENTATION_PORTRAIT;

        // In portrait, a list with six or more entries is sized to exactly six rows so that it
        // scrolls instead of growing. For example, rows measuring 48px give a height of 288px.
        // With fewer entries, or in landscape, the layout's own height is kept.
        if (portrait
                && listView.getAdapter()
                .getCount()
                >= 6) {

            // The first row is built and measured with an unspecified spec (0) to get its natural
            // height. That height stands in for every row, so rows of different heights would make
            // the capped list show more or fewer than six.
            View sample =
                    listView.getAdapter()
                            .getView(
                                    0,
                                    null,
                                    listView);

            sample.measure(0, 0);

            listView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            sample.getMeasuredHeight()
                                    * 6));
        }

        setDialogView(content);

        // The parent's onCreate runs only after the content view has been handed over through
        // setDialogView.
        super.onCreate(savedInstanceState);
    }
}
