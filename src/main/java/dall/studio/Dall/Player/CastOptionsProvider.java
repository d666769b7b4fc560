package dall.studio.Dall.Player;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

import unnamed.CastOptionsSource;
import unnamed.CastSessionSource;
import unnamed.RomHelper;

/**
 * Builds the Cast options. The receiver application id depends on whether
 * RomHelper.isPlayerPackage reports the running package as the player package.
 */
public class CastOptionsProvider implements CastOptionsSource {

    @Override
    public CastOptions getCastOptions(Context context) {

        String mediaReceiverId = RomHelper.isPlayerPackage(context)
                ? "YOUR_PLAYER_CAST_APP_ID" : "YOUR_MUSIC_CAST_APP_ID";

        CastMediaOptions.Builder mediaBuilder = new CastMediaOptions.Builder();
        mediaBuilder.b(null);

        CastMediaOptions options = mediaBuilder.build();

        CastOptions.Builder castBuilder = new CastOptions.Builder()
                .setReceiverApplicationId(mediaReceiverId)
                .setCastMediaOptions(options);

        return castBuilder.build();
    }

    @Override
    public List<CastSessionSource> getAdditionalSessionProviders(Context appContext) {
        return null;
    }
}
