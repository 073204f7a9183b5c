/*
 * Builds Room's open helper for a two-table schema and hands out one DAO of each kind per database
 * instance. createOpenHelper wires a version-1 delegate that creates or drops vod_info and
 * favorite_info. When the database opens, the delegate stores the connection and starts
 * invalidation tracking; the tracker watches both tables, and clearAllTables empties them.
 */
package com.zalneno.s0undtv.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

import app.data.local.FavoriteDao;
import app.data.local.FavoriteDaoImpl;
import app.data.local.VodDao;
import app.data.local.VodDaoImpl;

/**
 * Room's implementation of AppDatabase, written by hand in the form Room generates: the schema of
 * vod_info and favorite_info, and the DAO implementations.
 */
public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Each DAO is created lazily under the database's own lock. Volatile lets the unlocked first
     * read in the double-checked getter see a fully built instance.
     */
    private volatile VodDao vodDao;

    private volatile FavoriteDao favoriteDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The number 1 is compared with the stored database version to decide between creating the
        // tables and migrating an existing file.
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                // IF NOT EXISTS lets the statement run again on an existing file. Integer columns
                // are NOT NULL, so every row must supply them, while text columns may hold null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `vod_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `broadcast_id` INTEGER NOT NULL, `position` INTEGER NOT NULL, `last_access` TEXT, `published_date` TEXT, `video_thumbnail` TEXT, `logo_image` TEXT, `vod_legth` INTEGER NOT NULL, `channel_name` TEXT, `category_name` TEXT, `title` TEXT, `channel_id` INTEGER NOT NULL, `channel_name_english` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `favorite_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `channel_id` TEXT)");
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `vod_info`");
                db.execSQL("DROP TABLE IF EXISTS `favorite_info`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // Invalidation tracking starts only here, once the connection is open; without it,
                // observers of these tables get no change notifications.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        };
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(new RoomOpenHelper(configuration, delegate, "s0undtv-1", "s0undtv-1"))
                .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean no shadow tables and no views; both tables are tracked for change
        // notifications.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "vod_info", "favorite_info");
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // Rows are deleted but the tables stay, and SQLite keeps AUTOINCREMENT counters, so new
        // ids continue after the old highest id.
        db.execSQL("DELETE FROM `vod_info`");
        db.execSQL("DELETE FROM `favorite_info`");
    }

    @Override
    public VodDao vodDao() {
        if (vodDao == null) {
            synchronized (this) {
                if (vodDao == null) {
                    vodDao = new VodDaoImpl(this);
                }
            }
        }
        return vodDao;
    }

    @Override
    public FavoriteDao favoriteDao() {
        if (favoriteDao == null) {
            synchronized (this) {
                if (favoriteDao == null) {
                    favoriteDao = new FavoriteDaoImpl(this);
                }
            }
        }
        return favoriteDao;
    }
}
