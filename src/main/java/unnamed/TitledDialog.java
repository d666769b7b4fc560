/*
 * Dialog base that adds a header with a title and an icon. onCreate inflates the header and
 * registers it before the parent onCreate runs. setTitle stores the text and updates the view only
 * once it exists, so titles set earlier still show up when onStart applies them. onStart hides the
 * icon when none is set and hides the whole header when there is neither a title nor an icon.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class TitledDialog extends BaseDialog {
    public View headerView;
    public TextView titleView;
    public Drawable icon;
    public ImageView iconView;
    public CharSequence title;

    public TitledDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Header view

        headerView = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_title, null, false);
        titleView = headerView.findViewById(ViewIds.title);
        iconView = headerView.findViewById(ViewIds.icon);

        setHeaderView(headerView);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty title with an icon leaves the title view with its layout text while the icon
        // still shows.
        if (!TextUtils.isEmpty(title) || icon != null) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            if (icon != null) {
                iconView.setImageDrawable(icon);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // Before onCreate, titleView is null, so only the field is set and onStart shows the
        // title.
        TextView titleView = this.titleView;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleRes) {
        // The resource is resolved through the dialog's context and then follows the CharSequence
        // path above.
        setTitle(getContext().getText(titleRes));
    }
}
