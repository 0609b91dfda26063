/*
 * Room database with a single table of QRModel rows at schema version 1; qrDao exposes its
 * queries.
 */
package app.qr.qrcode.qrscanner.data.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import app.qr.qrcode.qrscanner.data.database.model.QRModel;

@Database(entities = {QRModel.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract QRDao qrDao();
}
