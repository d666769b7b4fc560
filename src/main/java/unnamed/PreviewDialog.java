package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells that a feature (the title) belongs to the full app. With upgrade set, its button opens
 * the full app's store listing with the given referrer.
 */
public class PreviewDialog extends MessageDialog {

    public PreviewDialog(final Context context, boolean upgrade, String feature, final String referrer) {
        super(context, feature, context.getString(StringRes.app_name_pro));
        if (upgrade) {
            setButton(BUTTON_POSITIVE, context.getString(StringRes.upgrade), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.openMarketListing(context, "dall.studio.Dall.Player", referrer);
                }
            });
        }
        setButton(BUTTON_NEGATIVE, context.getString(StringRes.later), (DialogInterface.OnClickListener) null);
    }
}
