/*
 * Hands the outcome of an image load to an ImageTarget. complete passes a non-null bitmap to the
 * target and then checks that the target did not recycle it. error gives the target the exception
 * together with the error resource when errorResId is non-zero, and otherwise the errorDrawable
 * given to the constructor.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class BitmapTarget2 extends BaseAction<ImageTarget> {
    public BitmapTarget2(ImageLoader loader, ImageTarget target, RequestData requestOptions, int memoryPolicy, int networkPolicy, Drawable errorDrawable, String key, Object tag, int errorResId) {
        super(loader, target, requestOptions, memoryPolicy, networkPolicy, errorResId, errorDrawable, key, tag, false);

    }

    @Override
    public void complete(Bitmap result, ImageLoader.LoadedFrom from) {
        if (result == null) {
            throw new AssertionError(String.format("Attempted to complete action with no result!\n%s", this));
        }

        ImageTarget target = getTarget();
        if (target != null) {
            target.onResourceReady(result, from);

            // The check runs after the callback, so a target that recycles the bitmap inside
            // onResourceReady fails here.
            if (result.isRecycled()) {
                throw new IllegalStateException("Target callback must not recycle bitmap!");
            }
        }
    }

    @Override
    public void error(Exception e) {

    ImageTarget target=getTarget();
        if(target!=null){


            if(errorResId !=0){

                target.onLoadFailed(e,loader.context.getResources().getDrawable(errorResId));
            }else {
                target.onLoadFailed(e,errorDrawable);
            }
        }
    }
}
