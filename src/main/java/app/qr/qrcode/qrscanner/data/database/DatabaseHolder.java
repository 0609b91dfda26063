package app.qr.qrcode.qrscanner.data.database;

import android.content.Context;

import androidx.room.Room;

/**
 * Holds the app's one database. App.onCreate calls init before any screen reads it.
 */
public final class DatabaseHolder {
    private static AppDatabase database;

    private DatabaseHolder() {
    }

    public static void init(Context context) {
        database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "qr_database").build();
    }

    public static AppDatabase database() {
        return database;
    }
}
