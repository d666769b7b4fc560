/*
 * Starts ArtistActivity for the artist captured at construction, handing it over as the parcelable
 * extra "artist". The image loader and image view are stored alongside but onClick reads only the
 * context and artist.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import dall.studio.Dall.Player.ArtistActivity;
import dall.studio.Dall.Player.model.Artist;

/**
 * Opens ArtistActivity for the artist of a tapped row or card.
 */
public class ArtistClickListener implements View.OnClickListener {
    public final Context context;
    public final ImageLoader2 imageLoader;
    public final Artist artist;
    public final ImageView imageView;

    public ArtistClickListener(Context context, ImageLoader2 imageLoader, Artist artist, ImageView imageView) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.artist = artist;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {
        // A null context cannot build or start the intent, so the tap then does nothing.
        if (context == null) return;
        Intent intent = new Intent(context, ArtistActivity.class);
        AppUtils.putParcelableExtra(intent, "artist", artist);
        context.startActivity(intent);
    }
}
