/*
 * Base screen for tag editors that own one editable image, handling picking, loading, scaling and
 * saving that image. Subclasses supply the layout, the current image, the search title, removal,
 * the save-button rule and the action run by the floating button. The image view opens a chooser
 * whose choices lead to a web search, a gallery pick (answered in onActivityResult with request
 * code 102) or a download through loadImage; both loading paths end in onImageLoaded, which keeps
 * the bitmap in selectedBitmap. saveThumbnail later crops that bitmap to a centered square, caps
 * it at maxImageSize and writes it as PNG.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ChoiceDialog;
import unnamed.ContextTask;
import unnamed.AppUtils;
import unnamed.StorageUtils;
import unnamed.StringRes;
import unnamed.ThemeTints;
import unnamed.ThemeUtils2;
import unnamed.ThreadPools;
import unnamed.ViewIds;

public abstract class TagImageActivity extends TagActivity implements View.OnClickListener {
    public ImageView imageView;
    /**
     * The bitmap picked or downloaded by the user; null until one loads, and subclasses save it
     * when non-null.
     */
    public Bitmap selectedBitmap;
    /**
     * Set by subclasses in removeImage and cleared again when a new image loads.
     */
    public boolean imageRemoved;
    /**
     * Upper bound in pixels for the side of a saved thumbnail and the target for decode sampling;
     * reset from the screen size in setupContent.
     */
    public int maxImageSize = 600;

    public abstract boolean hasCustomImage();

    public abstract Bitmap loadImage() throws IOException;

    public abstract int getLayoutResId();

    public abstract String getImageTitle();

    public abstract void updateSaveButton();

    public abstract void removeImage();

    public abstract void pickImageSource();

    public final void onImageLoaded(Object result) {
        // A non-Bitmap result, including null from a failed decode, is reported as an error, with
        // a null cause when it is not a Throwable.
        if (result instanceof Bitmap) {
            selectedBitmap = (Bitmap) result;
            imageView.setImageBitmap(selectedBitmap);
            imageRemoved = false;
            updateSaveButton();
        } else {
            Throwable error = result instanceof Throwable ? (Throwable) result : null;
            AppUtils.showErrorRes(this, StringRes.operation_failed, error, false);
        }
    }

    /**
     * Crops the middle square of bm and, when its shorter side exceeds maxImageSize, scales it
     * down in the same step, then writes it as PNG at full quality. With maxImageSize 600, a
     * 1200x800 image has min 800, scale 0.75 and x = 200, so the 800x800 square from x 200 becomes
     * 600x600. A 500x300 image is only cropped, to 300x300 from x 100. A square image no larger
     * than the limit is written as is.
     */
    public final void saveThumbnail(Bitmap bm, File outFile) throws IOException {
        FileOutputStream stream = null;
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        final int min = Math.min(width, height);
        Bitmap out;
        if (min > maxImageSize) {
            final float scale = (float) maxImageSize / min;
            if (width == height) {
                final int size = (int) (width * scale + 0.5f);
                out = Bitmap.createScaledBitmap(bm, size, size, true);
            } else {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                if (width > height) {
                    final int x = (int) ((width - height) / 2f + 0.5f);
                    out = Bitmap.createBitmap(bm, x, 0, height, height, matrix, true);
                } else {
                    final int y = (int) ((height - width) / 2f + 0.5f);
                    out = Bitmap.createBitmap(bm, 0, y, width, width, matrix, true);
                }
            }
        } else {
            if (width == height) {
                out = bm;
            } else if (width > height) {
                final int x = (int) ((width - height) / 2f + 0.5f);
                out = Bitmap.createBitmap(bm, x, 0, height, height);
            } else {
                final int y = (int) ((height - width) / 2f + 0.5f);
                out = Bitmap.createBitmap(bm, 0, y, width, width);
            }
        }
        try {
            stream = new FileOutputStream(outFile);
            // A false return from compress is turned into an IOException; the stream is closed in
            // every case.
            if (!out.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IOException("Compressing bitmap error.");
            }
        } finally {
            StorageUtils.closeQuietly(stream);
        }
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        setContentView(getLayoutResId());
        imageView = findViewById(ViewIds.image);
        ImageSourceChooser chooser = new ImageSourceChooser();
        imageView.setOnClickListener(chooser);
        imageView.setOnLongClickListener(chooser);

        if (isDarkTheme()) {
            imageView.setBackgroundColor(ThemeUtils2.getImageBackgroundColor(this));
        }

        // The floating button's click goes to onClick, which runs the subclass's pickImageSource.
        fab = findViewById(ViewIds.fab);
        fab.setOnClickListener(this);
        if (isDarkTheme()) {
            ThemeTints.tintFloatingActionButton(fab);
        }

        // Calculate the max image size, according to the screen size.
        int size = AppUtils.getScreenMinDimension(this);
        if (size < 600) {
            maxImageSize = 600;
        } else if (size <= 1000) {
            maxImageSize = size;
        } else {
            maxImageSize = 1000;
        }

        tintViews(findViewById(ViewIds.container));
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the request code used by openGallery; other results and empty data are ignored.
        if (requestCode == 102 &&
                resultCode == Activity.RESULT_OK &&
                data != null && data.getData() != null) {
            new ContextTask<Void, Object>(this) {
                @Override
                public void onResult(Object result) {
                    onImageLoaded(result);
                }

                @Override
                public Object doInBackground(Void... voids) {
                    // Decode image size first.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // The first pass reads only the image dimensions so the sample size can be
                    // chosen before decoding pixels.
                    bounds.inJustDecodeBounds = true;
                    InputStream stream = null;
                    try {
                        stream = getContentResolver().openInputStream(data.getData());
                        BitmapFactory.decodeStream(stream, null, bounds);
                    } catch (Throwable e) {
                        StorageUtils.closeQuietly(stream);
                        return e;
                    }
                    StorageUtils.closeQuietly(stream);
                    // Calculate the best sample size depending on the original size.
                    Bitmap result = null;
                    try {
                        bounds.inSampleSize = getSampleSize(bounds, maxImageSize);
                        bounds.inJustDecodeBounds = false;
                        // The stream is opened again because the first decode consumed the
                        // previous one.
                        stream = getContentResolver().openInputStream(data.getData());
                        result = BitmapFactory.decodeStream(stream, null, bounds);
                    } catch (Throwable e) {
                        if (e instanceof OutOfMemoryError) {
                            System.gc();
                        }
                        return e;
                    } finally {
                        StorageUtils.closeQuietly(stream);
                    }
                    return result;
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        }
    }

    @Override
    public final void onClick(View view) {
        pickImageSource();
    }

    public class ImageHolder {
        public Bitmap bitmap;

        public ImageHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /**
     * Doubles the sample size while half the shorter side divided by it still exceeds maxSize. A
     * shorter side of 4000 with maxSize 1000 gives half 2000, 2000/1 > 1000 so size becomes 2,
     * then 2000/2 = 1000 stops it at 2, so the image decodes near 2000 pixels on its shorter side.
     * Any shorter side up to maxSize gives 1.
     */
    public static int getSampleSize(BitmapFactory.Options bounds, int maxSize) {
        int size = 1;
        int shorter = Math.min(bounds.outHeight, bounds.outWidth);
        if (shorter > maxSize) {
            final int half = shorter / 2;
            while (half / size > maxSize) {
                size *= 2;
            }
        }
        return size;
    }

    public class ImageSourceChooser implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener {
        public final boolean canWebSearch;

        public ImageSourceChooser() {
            // Checked once per chooser, so the choice list and the index mapping stay consistent
            // for its lifetime.
            canWebSearch = AppUtils.canResolveAction(TagImageActivity.this, Intent.ACTION_WEB_SEARCH);
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press opens the same chooser and returns true so the press is consumed.
            onClick(view);
            return true;
        }

        @Override
        public void onClick(View view) {
            // Choices are built in a fixed order: web search only when supported, then gallery,
            // then download, then remove only when a custom image exists.
            List<String> choiceList = new ArrayList<>();
            if (canWebSearch) {
                choiceList.add(getString(StringRes.google_search));
            }
            choiceList.add(getString(StringRes.choose_gallery));
            choiceList.add(getString(StringRes.download_internet));
            if (hasCustomImage()) {
                choiceList.add(getString(StringRes.remove));
            }
            ChoiceDialog dialog = new ChoiceDialog(
                    TagImageActivity.this, StringRes.change_image, choiceList.toArray(new String[0]), this);
            dialog.show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The index meaning depends on canWebSearch: with it, 0 is search, 1 gallery, 2
            // download and 3 remove; without it every choice shifts down by one.
            if (canWebSearch) {
                if (which == 0) {
                    // Search using search engine.
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, getImageTitle());
                    // Clear any existing task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // As a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // No history.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        startActivity(intent);
                    } catch (Throwable t) {
                        AppUtils.showErrorRes(TagImageActivity.this, StringRes.operation_failed, t, true);
                    }
                } else if (which == 1) {
                    openGallery();
                } else if (which == 2) {
                    downloadImage();
                } else if (which == 3) {
                    removeImage();
                }
            } else {
                if (which == 0) {
                    openGallery();
                } else if (which == 1) {
                    downloadImage();
                } else if (which == 2) {
                    removeImage();
                }
            }
        }

        @SuppressLint("StaticFieldLeak")
        public final void downloadImage() {
            // Runs the subclass's loadImage off the main thread; a thrown error is returned as the
            // result so onImageLoaded can report it.
            ContextTask<Void, Object> async = new ContextTask<Void, Object>(TagImageActivity.this, true) {
                @Override
                public void onResult(Object result) {
                    onImageLoaded(result);
                }

                @Override
                public Object doInBackground(Void... voids) {
                    try {
                        return TagImageActivity.this.loadImage();
                    } catch (Throwable e) {
                        return e;
                    }
                }
            };
            async.executeOnExecutor(ThreadPools.EXECUTOR);
        }

        public final void openGallery() {
            try {
                Intent intent = null;
                // Present the intent for choosing the gallery app then pick image.
                if (Build.VERSION.SDK_INT > 19) {
                    intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Check if the intent can be resolved.
                    if (!AppUtils.canResolveIntent(TagImageActivity.this, intent)) {
                        intent = null;
                    }
                }
                // Falls back to a generic openable image content request.
                if (intent == null) {
                    intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                // Request code 102 is what onActivityResult checks to decode the chosen image.
                startActivityForResult(intent, 102);
            } catch (Throwable t) {
                AppUtils.showErrorRes(TagImageActivity.this, StringRes.operation_failed, t, true);
            }
        }
    }
}
