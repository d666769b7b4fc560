/*
 * Supplies the Cast framework's options: a receiver application id chosen by whether AppUtils
 * treats the running package as the player package, media options with no framework notification
 * options, and no additional session providers.
 */
package dall.studio.Dall.Player;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import unnamed.AppUtils;

/**
 * Builds the Cast options. The receiver application id depends on whether
 * AppUtils.isPlayerPackage reports the running package as the player package.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {

        String mediaReceiverId = AppUtils.isPlayerPackage(context)
                ? "YOUR_PLAYER_CAST_APP_ID" : "YOUR_MUSIC_CAST_APP_ID";

        CastMediaOptions.Builder mediaBuilder = new CastMediaOptions.Builder();
        // With null notification options, the Cast framework posts no media notification of its
        // own.
        mediaBuilder.setNotificationOptions(null);

        CastMediaOptions options = mediaBuilder.build();

        CastOptions.Builder castBuilder = new CastOptions.Builder()
                .setReceiverApplicationId(mediaReceiverId)
                .setCastMediaOptions(options);

        return castBuilder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
        // No session providers are added beyond the default Cast one.
        return null;
    }
}
