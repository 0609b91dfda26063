package app.qr.qrcode.qrscanner.data.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import app.qr.qrcode.qrscanner.data.database.model.QRModel;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Access to the saved codes. The plain methods block, so callers run them off the main thread.
 */
@Dao
public interface QRDao {
    /**
     * Returns the new row id.
     */
    @Insert
    long saveQRModels(QRModel qrModel);

    @Delete
    void delete(QRModel qrModel);

    /**
     * Returns the number of rows changed.
     */
    @Update
    int updateModel(QRModel qrModel);

    @Query("SELECT * FROM QRModel WHERE id = :id")
    Single<QRModel> getQRModelById(int id);

    /**
     * Emits the whole table, newest first, again after every change.
     */
    @Query("SELECT * FROM QRModel ORDER BY timestamp DESC")
    Flowable<List<QRModel>> qrmodels();
}
