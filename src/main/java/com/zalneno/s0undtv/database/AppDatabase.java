package com.zalneno.s0undtv.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.local.FavoriteDao;
import app.data.local.VodDao;

/**
 * The app's Room database: VOD positions and history (vod_info) and favourite channels (favorite_info).
 * Its open helper is the hand-written AppDatabase_Impl, which hands out the DAO implementations.
 */
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance;

    public abstract VodDao vodDao();

    public abstract FavoriteDao favoriteDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "s0undtv.db").build();
                }
            }
        }
        return instance;
    }
}
