/*
 * Marshals ImagePicker calls into Binder transactions. Each method gets a parcel from
 * obtainParcel, writes its arguments and sends them with transact under a fixed code. It then
 * reads the result from the returned reply parcel and recycles that reply before returning.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.common.images.WebImage;

/**
 * Client proxy for the remote IImagePicker interface.
 */
public final class ImagePickerProxy extends BinderProxyBase implements ImagePicker {
    /**
     * Creates a new instance of {@link ImagePickerProxy} from the remote binder.
     */
    public ImagePickerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.cast.framework.media.IImagePicker");
    }

    @Override
    public final CastRemoteObject getImagePicker() {
        // Code 2 sends no arguments. The reply holds a strong binder, which is wrapped as a
        // CastRemoteObject.
        Parcel parcel = this.transact(2, this.obtainParcel());
        CastRemoteObject proxy = CastRemoteObject.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return proxy;
    }

    @Override
    public final WebImage getImage(MediaMetadata metadata, int expectedSide) {
        // Arguments must be written in the order the remote side reads them: the metadata
        // parcelable first, then expectedSide as an int, sent under code 1.
        Parcel parcel = this.obtainParcel();
        ParcelUtils.writeParcelable(parcel, metadata);
        parcel.writeInt(expectedSide);
        parcel = this.transact(1, parcel);
        WebImage image = ParcelUtils.readParcelable(parcel, WebImage.CREATOR);
        parcel.recycle();
        return image;
    }

    @Override
    public final int getVersion() {
        // Code 3 takes no arguments and replies with a single int.
        Parcel parcel = this.transact(3, this.obtainParcel());
        int version = parcel.readInt();
        parcel.recycle();
        return version;
    }

    @Override
    public final WebImage getImageWithHints(MediaMetadata metadata, ImageHints imageHints) {
        // Same shape as getImage, but sent under code 4, with an ImageHints parcelable in place of
        // the int side.
        Parcel parcel = this.obtainParcel();
        ParcelUtils.writeParcelable(parcel, metadata);
        ParcelUtils.writeParcelable(parcel, imageHints);
        parcel = this.transact(4, parcel);
        WebImage image = ParcelUtils.readParcelable(parcel, WebImage.CREATOR);
        parcel.recycle();
        return image;
    }
}
