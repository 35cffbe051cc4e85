/*
 * Exposes one SQLite database, launcher.db, through a ContentProvider whose URIs name a table
 * directly. The path /table addresses the whole table, and /table/id addresses one row by SQLite
 * rowid. UriInfo converts each URI plus the caller's selection into the table and WHERE clause
 * used by query, update and delete; insert accepts only the table form. Every successful write
 * notifies observers of the URI, and query cursors register on the URI they were queried with, so
 * a later notification for it can prompt a re-query. The launcher table keys each stored item by
 * launcherId and cell coordinates.
 */
package jp.melremex.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.common.DeviceUtils;

public class LauncherProvider extends ContentProvider {
    public LauncherDbHelper dbHelper = null;

    /**
     * Copies all thirteen columns of the launcher table from the cursor's current row into values,
     * keeping their types. The cursor must be positioned on a row and must include every one of
     * those columns.
     */
    public static void copyCursorToValues(Cursor c, ContentValues values) {
        values.put("launcherId", c.getInt(c.getColumnIndex("launcherId")));
        values.put("cellX", c.getInt(c.getColumnIndex("cellX")));
        values.put("cellY", c.getInt(c.getColumnIndex("cellY")));

        values.put("intent", c.getString(c.getColumnIndex("intent")));
        values.put("title", c.getString(c.getColumnIndex("title")));
        values.put("itemType", c.getInt(c.getColumnIndex("itemType")));
        values.put("iconType", c.getInt(c.getColumnIndex("iconType")));
        values.put("iconPackage", c.getString(c.getColumnIndex("iconPackage")));
        values.put("iconResource", c.getString(c.getColumnIndex("iconResource")));
        values.put("icon", c.getBlob(c.getColumnIndex("icon")));

        values.put("appWidgetId", c.getInt(c.getColumnIndex("appWidgetId")));
        values.put("widgetWidth", c.getInt(c.getColumnIndex("widgetWidth")));
        values.put("widgetHeight", c.getInt(c.getColumnIndex("widgetHeight")));
    }

    @Override
    public boolean onCreate() {
        DeviceUtils.logDebug("LauncherProvider", "onCreate()");
        dbHelper = new LauncherDbHelper(getContext());
        // Returning true reports a successful load. The database itself is opened lazily by the
        // first getWritableDatabase call, which also creates the table on first use.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LauncherProvider.UriInfo uriInfo = new LauncherProvider.UriInfo(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(uriInfo.table);
        Cursor result = qb.query(dbHelper.getWritableDatabase(), projection, uriInfo.selection,
                uriInfo.selectionArgs, null, null, sortOrder);
        if (getContext() != null) {
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        LauncherProvider.UriInfo uriInfo = new LauncherProvider.UriInfo(uri, null, null);
        if (TextUtils.isEmpty(uriInfo.selection)) {
            return "vnd.android.cursor.dir/" + uriInfo.table;
        } else {
            return "vnd.android.cursor.item/" + uriInfo.table;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LauncherProvider.UriInfo uriInfo = new LauncherProvider.UriInfo(uri);
        long insertId = dbHelper.getWritableDatabase().insert(uriInfo.table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, for example when the launcherId/cellX/cellY
        // key already exists; that returns null and sends no notification. On success the new
        // rowid is appended, so launcher becomes launcher/12 for rowid 12.
        if (insertId <= 0) {
            return null;
        }
        uri = ContentUris.withAppendedId(uri, insertId);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LauncherProvider.UriInfo uriInfo = new LauncherProvider.UriInfo(uri, selection, selectionArgs);
        int count = dbHelper.getWritableDatabase().update(uriInfo.table, values, uriInfo.selection,
                uriInfo.selectionArgs);
        // No notification is sent when no row matched.
        if (count <= 0) {
            return 0;
        }

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LauncherProvider.UriInfo uriInfo = new LauncherProvider.UriInfo(uri, selection, selectionArgs);
        int count = dbHelper.getWritableDatabase().delete(uriInfo.table, uriInfo.selection,
                uriInfo.selectionArgs);
        if (count <= 0) {
            return 0;
        }

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }


    public static class UriInfo {
        public final String table;
        public final String selection;
        public final String[] selectionArgs;

        /**
         * A one-segment URI keeps the caller's selection and arguments. A two-segment URI becomes
         * a rowid match and refuses any extra selection. Example: the path launcher/5 gives table
         * launcher and selection rowid=5, while three or more segments throw.
         */
        public UriInfo(Uri uri, String selection, String[] selectionArgs) {
            if (uri.getPathSegments().size() == 1) {
                this.table = uri.getPathSegments().get(0);
                this.selection = selection;
                this.selectionArgs = selectionArgs;
            } else {
                if (uri.getPathSegments().size() != 2) {
                    throw new IllegalArgumentException("Invalid URI: " + uri);
                }

                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                }

                this.table = uri.getPathSegments().get(0);
                // parseId reads the last path segment and throws NumberFormatException if it is
                // not numeric.
                this.selection = "rowid=" + ContentUris.parseId(uri);
                this.selectionArgs = null;
            }
        }

        /**
         * Used by insert, where only the bare table path is accepted; anything other than a single
         * segment is rejected.
         */
        public UriInfo(Uri uri) {
            if (uri.getPathSegments().size() == 1) {
                this.table = uri.getPathSegments().get(0);
                this.selection = null;
                this.selectionArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
    }

    /**
     * Inner, non-static helper for schema version 1.
     */
    public class LauncherDbHelper extends SQLiteOpenHelper {
        public LauncherDbHelper(Context context) {
            super(context, "launcher.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key allows at most one row per launcherId and cell.
            // appWidgetId defaults to -1 when it is not supplied.
            db.execSQL("CREATE TABLE launcher (" +
                    "launcherId INTEGER," +
                    "cellX INTEGER," +
                    "cellY INTEGER," +
                    "intent TEXT," +
                    "title TEXT," +
                    "itemType INTEGER," +
                    "iconType INTEGER," +
                    "iconPackage TEXT," +
                    "iconResource TEXT," +
                    "icon BLOB," +
                    "appWidgetId INTEGER NOT NULL DEFAULT -1," +
                    "widgetWidth INTEGER," +
                    "widgetHeight INTEGER," +
                    "PRIMARY KEY(launcherId,cellX,cellY)" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the launcher and apps tables and recreates an empty
            // launcher table, so stored items are not carried over.
            db.execSQL("DROP TABLE IF EXISTS launcher");
            db.execSQL("DROP TABLE IF EXISTS apps");
            onCreate(db);
        }
    }
}
