package com.velrotor.album.device;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"), over Robolectric's FakeMediaProvider,
 * for what the fake does unlike a device: the images and the video collections list only their own
 * rows (the fake answers both with every row); an inserted row's bucket is its file's folder (the
 * fake names it after the first folder of relative_path); and an insert may carry the columns the
 * media scanner writes (_data, date_added, ...), which the fake refuses or overwrites: they are
 * written by an update right after the insert.
 */
public class MediaStoreProvider extends ContentProvider {
    private ContentProvider fake;

    /* Puts the stand-in on authority "media" in place of the plain fake, once a test. */
    public static void install() {
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(MediaStore.AUTHORITY);
        if (!(client.getLocalContentProvider() instanceof MediaStoreProvider)) {
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        }
        client.close();
    }

    @Override
    public boolean onCreate() {
        fake = Robolectric.buildContentProvider(FakeMediaProvider.class).create(MediaStore.AUTHORITY).get();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && "media".equals(path.get(2)) && ("images".equals(path.get(1)) || "video".equals(path.get(1)))) {
            String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
            args[0] = ("images".equals(path.get(1)) ? "image" : "video") + "/%";
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selection = MediaStore.MediaColumns.MIME_TYPE + " LIKE ?" + (selection == null ? "" : " AND (" + selection + ")");
            selectionArgs = args;
        }
        return fake.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues plain = new ContentValues(values);
        plain.remove(MediaStore.MediaColumns.DATA);
        Uri item = fake.insert(uri, plain);
        if (item != null) {
            String data = values.getAsString(MediaStore.MediaColumns.DATA);
            if (data == null) {
                try (Cursor cursor = fake.query(item, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    cursor.moveToFirst();
                    data = cursor.getString(0);
                }
            }
            // As on a device, the bucket is the file's folder, unless the values name one.
            File folder = new File(data).getParentFile();
            ContentValues scanned = new ContentValues();
            scanned.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(folder.getPath().toLowerCase().hashCode()));
            scanned.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
            scanned.putAll(values);
            fake.update(item, scanned, null, null);
        }
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return fake.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fake.delete(uri, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return fake.getType(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return fake.openFile(uri, mode);
    }
}
