/*
 * Declares the Room queries over the rtk_info table. It reads all rows, rows of one type, the row
 * with the highest rtk_id (overall or for one type), and rows matching both type and config text.
 * It also inserts and deletes single rows.
 */
package cn.rensator.rtklib.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RtkDao {
    @Query("SELECT * FROM rtk_info")
    List<RtkInfo> loadAll();

    @Query("SELECT * FROM rtk_info WHERE rtk_type = :type")
    List<RtkInfo> loadInfoByType(String type);

    @Query("SELECT * FROM rtk_info WHERE rtk_type = :type ORDER BY rtk_id DESC LIMIT 1")
    RtkInfo loadRecordByType(String type);

    @Query("SELECT * FROM rtk_info ORDER BY rtk_id DESC LIMIT 1")
    RtkInfo loadLastRecord();

    @Query("SELECT * FROM rtk_info WHERE rtk_type = :rtkType AND config_info = :configInfo")
    List<RtkInfo> loadSameRtkInfo(String rtkType, String configInfo);

    /**
     * ABORT makes an insert with an existing nonzero rtk_id throw instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void addRecord(RtkInfo info);

    @Delete
    void deleteRecord(RtkInfo info);

}
