/*
 * Stand-in for the device's external-storage documents provider (the system documents provider of authority
 * "com.android.externalstorage.documents") under Robolectric, for one removable volume: document "<volume id>:<path>"
 * is the file or folder at that path under a folder standing for the volume's raw mount (the StorageVolume's internal
 * path), which the provider, unlike apps, may write. It answers only what DocumentFile and the app ask of it: a
 * document's row, a folder's children, and opening a document to write. The system folder picker's result for the
 * volume root is ExternalStorageProvider.treeUri(volume id). It is a plain ContentProvider answering the document URIs,
 * because Robolectric's content resolver calls the query form a DocumentsProvider refuses; a document is opened to
 * write through Robolectric's registered output streams (closing a ParcelFileDescriptor of a file fails on this JVM
 * without --add-opens java.base/java.io). Install with ExternalStorageProvider.install(context, id, folder).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;

public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

    private String volume;
    private File folder;

    /** Registers the stand-in for the volume of this id whose files are under folder. */
    public static ExternalStorageProvider install(final Context context, final String volume, final File folder) {
        final ExternalStorageProvider provider = Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY);
        provider.volume = volume;
        provider.folder = folder;
        provider.openForWrite(context, volume + ":", folder);
        return provider;
    }

    /** The tree URI the system folder picker returns for the root of the volume of this id. */
    public static Uri treeUri(final String volume) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, volume + ":");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(final String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(volume + ":")) throw new FileNotFoundException(documentId);
        return new File(folder, documentId.substring(volume.length() + 1));
    }

    private static void row(final MatrixCursor cursor, final String documentId, final File file) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    /** A document's row (tree/ID/document/ID) or its children's rows (tree/ID/document/ID/children). */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        final String documentId = DocumentsContract.getDocumentId(uri);
        try {
            final File file = file(documentId);
            if ("children".equals(uri.getLastPathSegment())) {
                final File[] children = file.listFiles();
                if (children != null) {
                    for (final File child : children) {
                        row(cursor, documentId + (documentId.endsWith(":") ? "" : "/") + child.getName(), child);
                    }
                }
            } else if (file.exists()) {
                row(cursor, documentId, file);
            }
        } catch (FileNotFoundException e) {
            // no such document: no rows
        }
        return cursor;
    }

    /** Each file under dir opens, as a document of the volume's tree, to be written over ("rwt"). */
    private void openForWrite(final Context context, final String documentId, final File dir) {
        final File[] children = dir.listFiles();
        if (children == null) return;
        for (final File child : children) {
            final String childId = documentId + (documentId.endsWith(":") ? "" : "/") + child.getName();
            if (child.isDirectory()) {
                openForWrite(context, childId, child);
            } else {
                shadowOf(context.getContentResolver()).registerOutputStreamSupplier(
                        DocumentsContract.buildDocumentUriUsingTree(treeUri(volume), childId), () -> {
                            try {
                                return new FileOutputStream(child);
                            } catch (FileNotFoundException e) {
                                throw new IllegalStateException(e);
                            }
                        });
            }
        }
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("documents are not created here");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
