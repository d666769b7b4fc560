/*
 * Caches the child views of one card item: bindViews looks each view up once by id, and the public
 * fields are then read directly when data is bound.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import dall.studio.Dall.Player.view.RippleView;

public class CardViewHolder extends BaseViewHolder {

    public CardView card;
    public ImageView image;
    public ImageView button;
    public TextView title;
    public TextView subtitle;
    public TextView extra;
    public View frame;
    public RippleView ripple;

    public CardViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindViews(View view) {
        // The root view passed in must itself be a CardView, otherwise this cast throws
        // ClassCastException.
        card = (CardView) view;
        // findViewById returns null for an id the layout lacks, so that field stays null rather
        // than failing here.
        image = view.findViewById(ViewIds.image);
        button = view.findViewById(ViewIds.button);
        title = view.findViewById(ViewIds.text1);
        subtitle = view.findViewById(ViewIds.text2);
        extra = view.findViewById(ViewIds.text3);
        frame = view.findViewById(ViewIds.frame);
        ripple = view.findViewById(ViewIds.ripple);
    }

}
