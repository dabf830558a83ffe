/*
 * Stores and looks up thumbnail cache records (name, file path, create time) in one SQLite table
 * through a single shared instance. Each operation opens the writable database with useDB and ends
 * with markUsed, which keeps a count of callers currently using it. tryClose closes the helper
 * only when that count is zero, unless forced. Lookups by cache name return the first matching
 * row, or null.
 */
package com.zendavel.qphoto.thumbnail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class ExtraThumbnailDB {

    private ThumbnailDatabaseOpenHelper mDataBaseHelper;
    private Context mContext;
    private AtomicInteger mOpenCounter;
    private static ExtraThumbnailDB instance;

    /**
     * Lazily creates one shared instance; the context passed by later callers is ignored.
     */
    public static ExtraThumbnailDB getInstance(Context c) {
        if (instance == null) {
            instance = new ExtraThumbnailDB(c);
        }
        return instance;
    }

    private ExtraThumbnailDB(Context c) {
        // Holds the application context so the singleton does not keep the caller's activity.
        mContext = c.getApplicationContext();
        mDataBaseHelper = new ThumbnailDatabaseOpenHelper(mContext);
        mOpenCounter = new AtomicInteger(0);
    }

    /**
     * Each call must be paired with markUsed(); otherwise the count never returns to zero and
     * tryClose() without force never closes the database.
     */
    public SQLiteDatabase useDB() {
        mOpenCounter.incrementAndGet();

        return mDataBaseHelper.getWritableDatabase();
    }

    public void markUsed() {
        mOpenCounter.decrementAndGet();
    }

    public void tryClose() {
        tryClose(false);
    }

    /**
     * A forced close ignores the count; a non-forced one closes only when no caller is inside a
     * useDB/markUsed pair.
     */
    public void tryClose(boolean force) {
        if (mOpenCounter.get() == 0 && !force) {
            mDataBaseHelper.close();
        } else if (force) {
            mDataBaseHelper.close();
        }
    }

    public void insert(ThumbCache cache) {
        SQLiteDatabase db = useDB();
        ContentValues values = new ContentValues();
        values.put(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_CACHE_NAME, cache.cacheName);
        values.put(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_CACHE_FILE_PATH, cache.filePath);
        values.put(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_CREATE_TIME, cache.cacheCreateTime);

        db.insert(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.TABLE_NAME, null, values);

        markUsed();
    }

    public void delete(String cacheName) {
        SQLiteDatabase db = useDB();
        String[] selectionArgs = {cacheName};
        String whereClause = String.format("%s = ?", ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_CACHE_NAME);

        db.delete(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.TABLE_NAME, whereClause, selectionArgs);

        markUsed();
    }

    public void delete(int id) {
        SQLiteDatabase db = useDB();
        // The int id is formatted straight into the clause, e.g. id 7 gives "_id = 7".
        String whereClause = String.format("%s = %d", ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_ID, id);
        db.delete(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.TABLE_NAME, whereClause, null);
        markUsed();
    }

    /**
     * Reads the cursor's current row, so the caller must move it onto a row first; all four
     * columns must be in the projection.
     */
    public ThumbCache resolveThumbCache(Cursor c) {
        int id = c.getInt(c.getColumnIndex(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_ID));
        String cacheName = c.getString(c.getColumnIndex(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_CACHE_NAME));
        String filePath = c.getString(c.getColumnIndex(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_CACHE_FILE_PATH));
        long time = c.getLong(c.getColumnIndex(ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_CREATE_TIME));
        return new ThumbCache(id, cacheName, filePath, time);
    }

    public ThumbCache getThumbCache(String cacheName) {
        SQLiteDatabase db = useDB();

        String[] selectionArgs = {cacheName};
        String selection = String.format("%s = ?", ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.COLUMN_CACHE_NAME);
        Cursor c = db.query(
                ThumbnailDatabaseOpenHelper.ThumbnailCacheTable.TABLE_NAME
                , null
                , selection
                , selectionArgs
                , null
                , null
                , null
        );

        ThumbCache cache = null;
        if (c != null) {
            // No row for this name: the cursor and the usage count are released before returning
            // null.
            if (c.getCount() == 0) //not exist
            {
                c.close();
                markUsed();
                return null;
            }

            // If several rows share the name, only the first one returned is used.
            c.moveToFirst();
            cache = resolveThumbCache(c);
            c.close();
        }

        markUsed();
        return cache;
    }


    // define table struct
    public static class ThumbCache {
        /**
         * For new records; id keeps its default 0 because insert lets the table assign the key.
         */
        public ThumbCache(String name, String filePath, long createTime) {
            this.cacheName = name;
            this.filePath = filePath;
            this.cacheCreateTime = createTime;
        }

        public ThumbCache(int id, String name, String filePath, long createTime) {
            this.id = id;
            this.cacheName = name;
            this.filePath = filePath;
            this.cacheCreateTime = createTime;
        }

        public int id;
        public String cacheName;
        public String filePath;
        public long cacheCreateTime;
    }


}
