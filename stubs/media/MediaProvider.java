// Stand-in of Android's media provider (authority "media"), which Robolectric lacks. On each query
// it indexes the real files under the external storage root into an in-memory SQLite table (name,
// size, date modified in seconds, relative path ending in "/") and answers the query's selection,
// arguments, sort and paging: the Bundle form used from API 30, and the "limit offset,count" sort
// order below it.
package media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Unlike the real provider, it ignores the uri, so every collection answers from one table of all
 * files, rebuilt on each query.
 */
public class MediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        String sort = null;
        String[] columns = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (columns != null) {
            boolean descending = args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            sort = String.join(", ", columns) + (descending ? " DESC" : " ASC");
        }
        String limit = null;
        if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            limit = args.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + args.getInt(ContentResolver.QUERY_ARG_LIMIT);
        }
        return index().query("files", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null, sort, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return index().query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private SQLiteDatabase index() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table files (" + FileColumns.DISPLAY_NAME + " text, " + FileColumns.SIZE + " integer, "
                + FileColumns.DATE_MODIFIED + " integer, " + FileColumns.RELATIVE_PATH + " text)");
        Path root = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(Files::isRegularFile).forEach(path -> {
                File file = path.toFile();
                String parent = root.relativize(path.getParent()).toString();
                ContentValues row = new ContentValues();
                row.put(FileColumns.DISPLAY_NAME, file.getName());
                row.put(FileColumns.SIZE, file.length());
                row.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
                row.put(FileColumns.RELATIVE_PATH, parent + "/");
                db.insert("files", null, row);
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return db;
    }

    @Override
    public String getType(Uri uri) {
        // The real provider returns a MIME type for its uris; this stub gives null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
