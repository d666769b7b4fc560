/*
 * An ImageView that can draw its image as a rounded rectangle, choosing for each corner whether it
 * is rounded or square. When rounding is enabled, each image setter turns a bitmap-backed image
 * into a RoundBitmapDrawable and hands it to the base view. It then calls applyRoundSettings to
 * copy the view's radius, corner flags and requested scale type into that drawable. For every
 * scale type except MATRIX the base view is set to FIT_XY, and the drawable does its own scaling
 * in updateMatrix. When with_in_card is set on Lollipop or later, rounding is off and each
 * override simply calls the base class.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.StyleableAttrs;
import unnamed.AppUtils;

/**
 * 圆角的ImageView
 * 可以分别设置四个角是否为圆角
 */
public class RoundImageView extends AppCompatImageView {
// ------------------------------ FIELDS ------------------------------

    public static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    // image drawable
    public Drawable currentDrawable;

    // image resource
    public int imageResourceId = 0;

    // whether the rounded drawable is used
    public boolean roundEnabled = true;

    // image scale type
    public ScaleType scaleType = ScaleType.FIT_CENTER;

    /**
     * Radius in pixels, used for both x and y. The flags are in the order left-top, right-top,
     * left-bottom, right-bottom, and there must be exactly four, otherwise setCornerRounded
     * throws.
     */
    public float cornerRadius;
    public boolean[] cornerFlags;

// -------------------------- OTHER METHODS --------------------------

    @Override
    public ScaleType getScaleType() {
        // Returns the scale type that was requested, not the FIT_XY that setScaleType actually
        // gives the base view.
        if (roundEnabled) {
            return scaleType;
        } else {
            return super.getScaleType();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (roundEnabled) {
            // Clearing the id lets a later setImageResource with the same id load it again instead
            // of skipping it. A null bitmap leaves currentDrawable null, so applyRoundSettings
            // does nothing.
            imageResourceId = 0;
            currentDrawable = RoundBitmapDrawable.fromBitmap(bitmap);
            super.setImageDrawable(currentDrawable);
            applyRoundSettings();
        } else {
            super.setImageBitmap(bitmap);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (roundEnabled) {
            imageResourceId = 0;
            // Drawables that are not BitmapDrawable come back unchanged and are drawn without
            // rounding, because applyRoundSettings only configures RoundBitmapDrawable.
            currentDrawable = RoundBitmapDrawable.wrapDrawable(drawable);

            // colorfilter
            if (drawable instanceof BitmapDrawable) {
                // The filter is taken from the original BitmapDrawable and set on the wrapper,
                // whose paint applies it while drawing.
                currentDrawable.setColorFilter(AppUtils.getBitmapColorFilter((BitmapDrawable) drawable));
            }

            super.setImageDrawable(currentDrawable);
            applyRoundSettings();
        } else {
            super.setImageDrawable(drawable);
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (roundEnabled) {
            // Setting the same id again is skipped. The other setters reset the id to 0, so only
            // back-to-back calls with the same resource are skipped.
            if (imageResourceId != resId) {
                imageResourceId = resId;
                currentDrawable = getDrawableFromResource();
                super.setImageDrawable(currentDrawable);
                applyRoundSettings();
            }
        } else {
            super.setImageResource(resId);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        // The base view resolves the URI first, and the drawable it loads is then passed through
        // setImageDrawable to be wrapped.
        super.setImageURI(uri);
        if (roundEnabled) {
            setImageDrawable(getDrawable());
        }
    }

    @Override
    public void setScaleType(ScaleType type) {
        if (roundEnabled) {
            if (scaleType != type) {
                scaleType = type;

                // All fitting and centering types set FIT_XY on the base view, so the drawable's
                // clip covers the whole view and updateMatrix places the bitmap inside it. MATRIX
                // is passed through unchanged.
                switch (type) {
                    case CENTER:
                    case CENTER_CROP:
                    case CENTER_INSIDE:
                    case FIT_CENTER:
                    case FIT_START:
                    case FIT_END:
                    case FIT_XY:
                        super.setScaleType(ScaleType.FIT_XY);
                        break;

                    default:
                        super.setScaleType(type);
                        break;
                }

                applyRoundSettings();
            }
        } else {
            super.setScaleType(type);
        }
    }

    // helper methods //

    public final Drawable getDrawableFromResource() {
        // Returns null when the id is 0 or the resource is not found; a failed lookup also resets
        // the id to 0. Bitmap resources come back wrapped for rounding.
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        Drawable drawable = null;
        if (imageResourceId != 0) {
            try {
                drawable = resources.getDrawable(imageResourceId);
            } catch (Resources.NotFoundException ex) {
                imageResourceId = 0;
            }
        }

        return RoundBitmapDrawable.wrapDrawable(drawable);
    }

    public final void applyRoundSettings() {
        if (currentDrawable == null) {
            return;
        }
        // Only RoundBitmapDrawable gets the settings. Because the flags array is shared by
        // reference, later changes to cornerFlags also reach the drawable.
        if (currentDrawable instanceof RoundBitmapDrawable) {
            ((RoundBitmapDrawable) currentDrawable).setCornerRadius(cornerRadius);
            ((RoundBitmapDrawable) currentDrawable).setCornerRounded(cornerFlags);
            ((RoundBitmapDrawable) currentDrawable).setScaleType2(scaleType);
        }
    }

// --------------------------- CONSTRUCTORS ---------------------------

    public RoundImageView(Context context) {
        super(context);
        // Every corner is rounded, but cornerRadius stays 0, so the image draws square until a
        // radius is assigned.
        cornerFlags = new boolean[] {true, true, true, true};
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray arr = context.obtainStyledAttributes(attrs, StyleableAttrs.RoundImageView, defStyleAttr, 0);
        // Rounding is off only when with_in_card is true and the SDK is Lollipop or later. With
        // with_in_card false, or on an older SDK, it stays on.
        roundEnabled = !arr.getBoolean(StyleableAttrs.RoundImageView_with_in_card, false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        // The index follows the android:scaleType enum order, matrix=0 through centerInside=7,
        // which is the order of SCALE_TYPES.
        int index = arr.getInt(StyleableAttrs.RoundImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        cornerRadius = arr.getDimension(StyleableAttrs.RoundImageView_corner_radius, 0);
        cornerFlags = new boolean[] {
                arr.getBoolean(StyleableAttrs.RoundImageView_left_top_corner, true),
                arr.getBoolean(StyleableAttrs.RoundImageView_right_top_corner, true),
                arr.getBoolean(StyleableAttrs.RoundImageView_left_bottom_corner, true),
                arr.getBoolean(StyleableAttrs.RoundImageView_right_bottom_corner, true)
        };

        // While the base constructor runs, field initializers have not yet executed, so
        // roundEnabled is still false. Any image loaded from XML therefore went through the plain
        // base path and is wrapped here.
        arr.recycle();
        if (roundEnabled && currentDrawable == null && getDrawable() != null) {
            setImageDrawable(getDrawable());
        }
        applyRoundSettings();
    }

// ------------------------ INNER CLASSES ------------------------

    public static class RoundBitmapDrawable extends Drawable {

        /**
         * Draws a bitmap through a BitmapShader into a rounded rectangle, then paints square
         * patches over corners that are not rounded. It uses the canvas clip bounds rather than
         * getBounds as the area to fill.
         */
        public final int intrinsicWidth;
        public final int intrinsicHeight;

        /**
         * The clip bounds seen at the last draw. They act as the cache key that decides when
         * updateMatrix has to run again.
         */
        public final Rect clipBounds = new Rect();
        public final RectF drawableBounds = new RectF();
        public ScaleType scaleType = ScaleType.FIT_CENTER;

        /**
         * The shader's local matrix maps bitmap pixels to canvas coordinates, and mappedBounds is
         * the rectangle actually filled.
         */
        public final Matrix imageMatrix = new Matrix();
        public final RectF mappedBounds = new RectF();
        public RectF viewBounds = new RectF();

        public BitmapShader shader;
        public final Paint paint;

        public float radius;
        public boolean[] cornerRounded;

        public final RectF cornerRect = new RectF();

        /**
         * RoundBitmapDrawable instances are returned as they are, and a BitmapDrawable with a
         * bitmap gets a new wrapper. Null, other drawable types and bitmap-less BitmapDrawables
         * are returned unchanged.
         */
        public static Drawable wrapDrawable(Drawable drawable) {
            if (drawable != null) {
                if (drawable instanceof RoundBitmapDrawable) {
                    return drawable;
                }

                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    if (bitmap != null) {
                        return new RoundBitmapDrawable(bitmap);
                    }
                }
            }
            return drawable;
        }

        public static RoundBitmapDrawable fromBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                return new RoundBitmapDrawable(bitmap);
            } else {
                return null;
            }
        }

        public RoundBitmapDrawable(Bitmap bitmap) {
            // CLAMP repeats the edge pixels outside the bitmap. This shows in CENTER mode, where
            // mappedBounds is the whole clip even when the bitmap is smaller.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            intrinsicWidth = bitmap.getWidth();
            intrinsicHeight = bitmap.getHeight();

            drawableBounds.set(0, 0, intrinsicWidth, intrinsicHeight);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(shader);
        }

        public void setCornerRadius(float radius) {
            this.radius = radius;
        }

        public void setCornerRounded(boolean[] flags) {
            // The array is stored rather than copied.
            if (flags == null || flags.length != 4) {
                throw new IllegalArgumentException("cornerRounded need 4 values");
            }
            this.cornerRounded = flags;
        }

        @Override
        public void draw(Canvas canvas) {
            // The matrix is recomputed only when the clip changes. A new scale type set through
            // setScaleType2 therefore takes effect at the next clip change.
            if (!clipBounds.equals(canvas.getClipBounds())) {
                clipBounds.set(canvas.getClipBounds());
                updateMatrix();
            }

            shader.setLocalMatrix(imageMatrix);

            // 真正用来绘制的矩形是mappedBounds
            canvas.drawRoundRect(mappedBounds, radius, radius, paint);

            // 不需要圆角的角，挑出来自己画成直角
            float left = mappedBounds.left;
            float top = mappedBounds.top;
            float right = left + mappedBounds.width();
            float bottom = top + mappedBounds.height();

            // A square patch of radius size is drawn over the rounded corner with the same shader,
            // filling it with image pixels. Index 0 is left-top, 1 right-top, 3 right-bottom and 2
            // left-bottom.
            if (cornerRounded[0] == false) {
                cornerRect.set(left, top, left + radius, top + radius);
                canvas.drawRect(cornerRect, paint);
            }
            if (cornerRounded[1] == false) {
                cornerRect.set(right - radius, top, right, top + radius);
                canvas.drawRect(cornerRect, paint);
            }
            if (cornerRounded[3] == false) {
                cornerRect.set(right - radius, bottom - radius, right, bottom);
                canvas.drawRect(cornerRect, paint);
            }
            if (cornerRounded[2] == false) {
                cornerRect.set(left, bottom - radius, left + radius, bottom);
                canvas.drawRect(cornerRect, paint);
            }
        }

        @Override
        public int getAlpha() {
            return paint.getAlpha();
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getOpacity() {
            // Rounded corners leave transparent pixels, so the drawable is never reported as
            // opaque.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
            invalidateSelf();
        }

        public void setScaleType2(ScaleType type) {
            scaleType = type;
        }

        /**
         * Sets mappedBounds (the area filled) and imageMatrix (where the bitmap lands) for the
         * current clip and scale type. FIT types first fit the bitmap rect into the clip, then map
         * it to get the filled area. FIT_XY and the CENTER types fill the whole clip.
         */
        public final void updateMatrix() {
            switch (scaleType) {
                case FIT_XY:
                    // The bitmap is stretched to the full clip, ignoring aspect ratio.
                    mappedBounds.set(clipBounds);
                    imageMatrix.reset();
                    imageMatrix.setRectToRect(drawableBounds, mappedBounds, Matrix.ScaleToFit.FILL);
                    break;

                case FIT_START:
                    mappedBounds.set(drawableBounds);
                    viewBounds.set(clipBounds);
                    imageMatrix.setRectToRect(drawableBounds, viewBounds, Matrix.ScaleToFit.START);
                    imageMatrix.mapRect(mappedBounds);
                    imageMatrix.setRectToRect(drawableBounds, mappedBounds, Matrix.ScaleToFit.FILL);
                    break;

                case FIT_END:
                    mappedBounds.set(drawableBounds);
                    viewBounds.set(clipBounds);
                    imageMatrix.setRectToRect(drawableBounds, viewBounds, Matrix.ScaleToFit.END);
                    imageMatrix.mapRect(mappedBounds);
                    imageMatrix.setRectToRect(drawableBounds, mappedBounds, Matrix.ScaleToFit.FILL);
                    break;

                // Only shrinks, never enlarges. Example: a 400x200 bitmap in a 200x200 clip gives
                // scale=min(0.5,1)=0.5, dx=(int)(0+0.5)=0 and dy=(int)(50+0.5)=50, so mappedBounds
                // is (0,50,200,150).
                case CENTER_INSIDE: {
                    imageMatrix.reset();
                    final float scale;
                    if (intrinsicWidth <= clipBounds.width() && intrinsicHeight <= clipBounds.height()) {
                        scale = 1.0f;
                    } else {
                        scale = Math.min((float) clipBounds.width() / (float) intrinsicWidth,
                                (float) clipBounds.height() / (float) intrinsicHeight);
                    }

                    final float dx = (int) ((clipBounds.width() - intrinsicWidth * scale) * 0.5f + 0.5f);
                    final float dy = (int) ((clipBounds.height() - intrinsicHeight * scale) * 0.5f + 0.5f);
                    imageMatrix.setScale(scale, scale);
                    imageMatrix.postTranslate(dx, dy);
                    mappedBounds.set(drawableBounds);
                    imageMatrix.mapRect(mappedBounds);
                    imageMatrix.setRectToRect(drawableBounds, mappedBounds, Matrix.ScaleToFit.FILL);
                }
                break;

                case CENTER:
                    mappedBounds.set(clipBounds);
                    imageMatrix.reset();
                    // Translation only, no scaling. Example: a 100x100 bitmap in a 300x200 clip
                    // gives dx=(int)(100.5)=100 and dy=(int)(50.5)=50.
                    float dx = (int) ((mappedBounds.width() - intrinsicWidth) * 0.5f + .5f);
                    float dy = (int) ((mappedBounds.height() - intrinsicHeight) * 0.5f + .5f);

                    imageMatrix.setTranslate(dx, dy);
                    break;

                case CENTER_CROP: {
                    mappedBounds.set(clipBounds);
                    imageMatrix.reset();

                    dx = 0;
                    dy = 0;
                    float scale;

                    // Cross-multiplied aspect comparison: a bitmap relatively wider than the clip
                    // is scaled to the clip height and cropped left and right.
                    if (intrinsicWidth * mappedBounds.height() > mappedBounds.width() * intrinsicHeight) {
                        scale = mappedBounds.height() / (float) intrinsicHeight;
                        // Example: a 400x200 bitmap in a 200x200 clip gives scale=1 and dx=-100.
                        // The later (int)(dx+0.5) truncates toward zero, giving -99. The overflow
                        // is cut off by the rounded rect, which covers the clip.
                        dx = (mappedBounds.width() - intrinsicWidth * scale) * 0.5f;
                    } else {
                        scale = mappedBounds.width() / (float) intrinsicWidth;
                        dy = (mappedBounds.height() - intrinsicHeight * scale) * 0.5f;
                    }

                    imageMatrix.setScale(scale, scale);
                    imageMatrix.postTranslate((int) (dx + .5f), (int) (dy + .5f));
                }
                break;

                default:
                    // FIT_CENTER and MATRIX. Example: a 200x100 bitmap in a 300x300 clip scales by
                    // 1.5, and mappedBounds becomes (0,75,300,225).
                    mappedBounds.set(drawableBounds);
                    viewBounds.set(clipBounds);
                    imageMatrix.setRectToRect(drawableBounds, viewBounds, Matrix.ScaleToFit.CENTER);
                    imageMatrix.mapRect(mappedBounds);
                    imageMatrix.setRectToRect(drawableBounds, mappedBounds, Matrix.ScaleToFit.FILL);
                    break;
            }
        }

    }

}
