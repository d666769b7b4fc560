/*
 * Base for fragments whose items appear as list rows or as cards. It supplies a row view holder
 * and two adapter bases that resolve theme colors once, when each adapter is built. Subclasses
 * call bindListItem or bindCard to style the shared parts, then set titles, images and listeners
 * themselves. Both adapters are inner classes because their constructors and bind methods use the
 * fragment's getActivity().
 */
package dall.studio.Dall.Player.fragment;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import dall.studio.Dall.Player.view.RippleView;

import java.util.List;

import unnamed.BaseListAdapter;
import unnamed.BaseViewHolder;
import unnamed.DrawableRes;
import unnamed.ViewIds;
import unnamed.LayoutIds;
import unnamed.TintTouchListener;
import unnamed.ThemedFragment;
import unnamed.ThemeUtils2;
import unnamed.AppUtils;
import unnamed.CardViewHolder;
import unnamed.AttrRes;

public abstract class CardFragment extends ThemedFragment {
    
    /**
     * Holds the views of one row; each field is null if the inflated view lacks the matching id.
     */
    public static class ListHolder extends BaseViewHolder {
        
        public ImageView image;

        public ImageView button;

        public TextView title;

        public TextView subtitle;

        public TextView extra;

        public RippleView ripple;
        
        public ListHolder(@NonNull final View view) {
            super(view);
        }

        @Override
        public void bindViews(@NonNull final View view) {
            image = (ImageView) view.findViewById(ViewIds.image);
            button = (ImageView) view.findViewById(ViewIds.button);
            title = (TextView) view.findViewById(ViewIds.text1);
            subtitle = (TextView) view.findViewById(ViewIds.text2);
            extra = (TextView) view.findViewById(ViewIds.text3);
            ripple = (RippleView) view.findViewById(ViewIds.ripple);
        }

    }
    
    /**
     * Base adapter for rows on the item layout. Colors are read only in the constructor, so
     * picking up a theme change needs a new adapter.
     */
    public abstract class ListAdapter2<T> extends BaseListAdapter<T, CardFragment.ListHolder> {

        @ColorInt
        public int accentColor;

        @ColorInt
        public int secondaryTextColor;

        public ListAdapter2(@NonNull final List<T> items) {
            super(LayoutIds.item, items);
            // A custom theme supplies the accent. Otherwise, and also when there is no activity,
            // the theme attribute is read.
            if (getActivity() != null && ThemeUtils2.isCustomThemeEnabled(getActivity())) {
                accentColor = ThemeUtils2.getAccentColor(getActivity());
            } else {
                accentColor = AppUtils.getThemeAttrValue(getActivity(), AttrRes.colorAccent);
            }
            // Secondary text always comes from the platform attribute, whatever the theme.
            secondaryTextColor = AppUtils.getThemeAttrValue(getActivity(), android.R.attr.textColorSecondary);
        }

        @NonNull
        @Override
        public final CardFragment.ListHolder createViewHolder(@NonNull final View view) {
            return new CardFragment.ListHolder(view);
        }

        /**
         * Only tints the overflow button in the secondary text and accent colors; subclasses bind
         * the model's own content.
         */
        public void bindListItem(@NonNull final CardFragment.ListHolder holder, final T model) {
            TintTouchListener.applyTint(holder.button, AppUtils.getDrawable(getActivity(), DrawableRes.ic_more_24dp), secondaryTextColor, accentColor, true);
        }

    }
    
    /**
     * Base adapter for cards on the card layout, with every color fixed at construction.
     */
    public abstract class CardAdapter<T> extends BaseListAdapter<T, CardViewHolder> {

        @ColorInt
        public int accentColor;

        @ColorInt
        public int imageBackground;

        @ColorInt
        public int cardBackground;

        @ColorInt
        public int secondaryTextColor;

        public GradientDrawable cardBackgroundDrawable;

        public CardAdapter(@NonNull final List<T> items) {
            super(LayoutIds.card, items);
            // A custom theme supplies the card, accent and image background colors; otherwise all
            // three come from theme attributes.
            if (getActivity() != null && ThemeUtils2.isCustomThemeEnabled(getActivity())) {
                cardBackground = ThemeUtils2.getCardColor(getActivity());
                accentColor = ThemeUtils2.getAccentColor(getActivity());
                imageBackground = ThemeUtils2.getImageBackgroundColor(getActivity());
            } else {
                accentColor = AppUtils.getThemeAttrValue(getActivity(), AttrRes.colorAccent);
                imageBackground = AppUtils.getThemeAttrValue(getActivity(), AttrRes.imageBackground);
                cardBackground = AppUtils.getThemeAttrValue(getActivity(), AttrRes.cardBackground);
            }
            // The button tint uses the light secondary text attribute, unlike the row adapter's
            // platform value.
            secondaryTextColor = AppUtils.getThemeAttrValue(getActivity(), AttrRes.lightTextSecondary);
            // Makes one mutated copy of the card background per adapter and fills it with the
            // image background color, leaving the resource's other users unchanged.
            cardBackgroundDrawable = (GradientDrawable) AppUtils.getDrawable(getActivity(), DrawableRes.sh_card_bg).mutate();
            cardBackgroundDrawable.setColor(imageBackground);
        }

        @NonNull
        @Override
        public final CardViewHolder createViewHolder(@NonNull final View view) {
            return new CardViewHolder(view);
        }

        /**
         * Applies the card color, the tinted overflow button and the adapter's one background
         * drawable to each card.
         */
        public void bindCard(@NonNull final CardViewHolder holder, T model) {
            holder.card.setCardBackgroundColor(cardBackground);
            TintTouchListener.applyTint(holder.button, AppUtils.getDrawable(getActivity(), DrawableRes.ic_more_24dp), secondaryTextColor, accentColor, true);
            holder.frame.setBackgroundDrawable(cardBackgroundDrawable);
        }
        
    }

}
