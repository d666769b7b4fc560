// Stand-in for the cast framework's IImagePicker binder interface (zz-named in cast-framework 18.1.0; the served
// com.google.android.gms.cast.framework.media.ImagePicker is the public class, not this interface); members its
// callers use.
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.common.images.WebImage;

public interface ImagePicker extends IInterface {
    WebImage getImage(MediaMetadata metadata, int expectedSide) throws RemoteException;

    CastRemoteObject getImagePicker() throws RemoteException;

    int getVersion() throws RemoteException;

    WebImage getImageWithHints(MediaMetadata metadata, ImageHints imageHints) throws RemoteException;
}
