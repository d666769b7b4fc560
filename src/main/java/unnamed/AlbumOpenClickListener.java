/*
 * Starts AlbumActivity for the album captured at construction, handing it over as the parcelable
 * extra "album". The image loader and image view are stored alongside but onClick reads only the
 * context and album.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import dall.studio.Dall.Player.AlbumActivity;
import dall.studio.Dall.Player.model.Album;

/**
 * Opens AlbumActivity for the album of a tapped row or card.
 */
public class AlbumOpenClickListener implements View.OnClickListener {
    public final Context context;
    public final ImageLoader2 imageLoader;
    public final Album album;
    public final ImageView imageView;

    public AlbumOpenClickListener(Context context, ImageLoader2 imageLoader, Album album, ImageView imageView) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.album = album;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {
        // A null context cannot build or start the intent, so the tap then does nothing.
        if (context == null) return;
        Intent intent = new Intent(context, AlbumActivity.class);
        AppUtils.putParcelableExtra(intent, "album", album);
        context.startActivity(intent);
    }
}
