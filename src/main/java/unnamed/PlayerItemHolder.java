/*
 * Caches the child views of one list row: a ripple, a frame, two images and three text views.
 * bindViews looks up each view by id in the given row view and stores it in a public field. Until
 * bindViews runs, every field is null, and any id missing from the row's layout leaves its field
 * null.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dall.studio.Dall.Player.view.RippleView;

public class PlayerItemHolder extends BaseViewHolder {
   public PlayerItemHolder(View view) {
      super(view);
   }

   public RippleView ripple;
   public FrameLayout frame;
   public ImageView icon;
   public ImageView actionButton;
   public TextView titleText;
   public TextView subtitleText;
   public TextView detailText;

   @Override
   public void bindViews(View itemView) {
      ripple = (RippleView)itemView.findViewById(ViewIds.ripple);
      frame = (FrameLayout)itemView.findViewById(ViewIds.frame);
      icon = (ImageView)itemView.findViewById(ViewIds.icon);
      actionButton = (ImageView)itemView.findViewById(ViewIds.button);
      titleText = (TextView)itemView.findViewById(ViewIds.text1);
      subtitleText = (TextView)itemView.findViewById(ViewIds.text2);
      detailText = (TextView)itemView.findViewById(ViewIds.text3);
   }
}
