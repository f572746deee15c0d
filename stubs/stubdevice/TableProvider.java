/*
 * Base of the device's content-provider stand-ins (contacts, calendar, browser bookmarks, media store), which
 * Robolectric lacks. It keeps the rows in an in-memory SQLite database (Robolectric has real SQLite): each URI path
 * maps to a table (and a view to read it through), a path ending in an id reads and writes that row, a table takes
 * new columns as values for them arrive, and every change is told to the resolver's observers.
 */
package stubdevice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TableProvider extends ContentProvider {

    protected SQLiteDatabase db;
    /** {path pattern ("#" = an id), table read, table written, column the id matches}. */
    private final List<String[]> paths = new ArrayList<>();

    /** Makes the tables, views and triggers and maps the paths to them. */
    protected abstract void create();

    /** Values a row gets on insert besides those given (none by default). */
    protected void fill(ContentValues values) {
    }

    /** The URI whose observers hear of a change through uri: the collection it is in. */
    protected Uri changed(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))) : uri;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        create();
        return true;
    }

    protected void sql(String... statements) {
        for (String s : statements) {
            db.execSQL(s);
        }
    }

    /** path reads view (or table when view is null) and writes table; path/# is the row with that _id. */
    protected void map(String path, String table, String view) {
        paths.add(new String[] {path, view == null ? table : view, table, null});
        paths.add(new String[] {path + "/#", view == null ? table : view, table, "_id"});
    }

    /** A pattern with one "#" whose id is matched against column of view. */
    protected void mapSub(String pattern, String view, String column) {
        paths.add(new String[] {pattern, view, view, column});
    }

    /** {table read, table written, id column, id} for uri. */
    private String[] target(Uri uri) {
        List<String> segs = uri.getPathSegments();
        for (String[] p : paths) {
            String[] parts = p[0].split("/");
            if (parts.length != segs.size()) {
                continue;
            }
            String id = null;
            int i = 0;
            for (; i < parts.length; i++) {
                if (parts[i].equals("#") && segs.get(i).matches("\\d+")) {
                    id = segs.get(i);
                } else if (!parts[i].equals(segs.get(i))) {
                    break;
                }
            }
            if (i == parts.length) {
                return new String[] {p[1], p[2], p[3], id};
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(String[] t, String selection) {
        if (t[2] == null) {
            return selection;
        }
        String key = t[2] + " = ?";
        return selection == null || selection.isEmpty() ? key : "(" + selection + ") AND " + key;
    }

    private static String[] args(String[] t, String[] selectionArgs) {
        if (t[2] == null) {
            return selectionArgs;
        }
        String[] a = selectionArgs == null ? new String[0] : selectionArgs;
        a = Arrays.copyOf(a, a.length + 1);
        a[a.length - 1] = t[3];
        return a;
    }

    /** Adds to table a column for each value it has none for, typed by the first value. */
    private void addColumns(String table, ContentValues values) {
        Set<String> have = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            while (c.moveToNext()) {
                have.add(c.getString(1));
            }
        }
        for (String key : values.keySet()) {
            if (!have.contains(key)) {
                Object v = values.get(key);
                String type = v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte
                        || v instanceof Boolean ? "INTEGER" : v instanceof Number ? "REAL" : v instanceof byte[] ? "BLOB" : "TEXT";
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + key + "\" " + type);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        return db.query(t[0], projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues v = new ContentValues(values);
        fill(v);
        addColumns(t[1], v);
        long id = db.insertOrThrow(t[1], null, v);
        getContext().getContentResolver().notifyChange(changed(uri), null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        addColumns(t[1], values);
        int n = db.update(t[1], values, where(t, selection), args(t, selectionArgs));
        if (n > 0) {
            getContext().getContentResolver().notifyChange(changed(uri), null);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = db.delete(t[1], where(t, selection), args(t, selectionArgs));
        if (n > 0) {
            getContext().getContentResolver().notifyChange(changed(uri), null);
        }
        return n;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
