package unnamed;

import android.graphics.Bitmap;

import androidx.cardview.widget.CardView;
import androidx.palette.graphics.Palette;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;

/**
 * Colours a card from the artwork loaded into it: the card takes the artwork's muted colour,
 * light or dark after the theme's palette so the theme's text colours stay readable on it. A
 * failed load changes nothing.
 */
public class CardColorCallback extends ImageLoader2.LoadCallback {
    public final CardView card;
    public final Object item;

    public CardColorCallback(CardView card, Album album) {
        this.card = card;
        this.item = album;
    }

    public CardColorCallback(CardView card, Artist artist) {
        this.card = card;
        this.item = artist;
    }

    @Override
    public void onLoadSuccess(Bitmap bitmap) {
        super.onLoadSuccess(bitmap);
        if (bitmap == null) return;
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                if (palette == null) return;
                Palette.Swatch swatch = ThemeUtils.isLightPalette(card.getContext())
                        ? palette.getLightMutedSwatch() : palette.getDarkMutedSwatch();
                if (swatch == null) swatch = palette.getDominantSwatch();
                if (swatch != null) {
                    card.setCardBackgroundColor(swatch.getRgb());
                }
            }
        });
    }
}
