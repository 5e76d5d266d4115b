/*
 * Keeps one Room database per process, stored in the file rtk_info.db at schema version 1 with the
 * single RtkInfo table. It hands out that database's RtkDao.
 */
package cn.rensator.rtklib.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {RtkInfo.class}, version = 1, exportSchema = false)
public abstract class RtkDataBase extends RoomDatabase {
    private volatile static RtkDataBase instance = null;

    //静态返回RtkDataBase对象
    public static RtkDataBase getInstance(Context context) {
        // Double-checked locking on the volatile field builds the database at most once, even when
        // threads race.
        if (instance == null) {
            synchronized (RtkDataBase.class) {
                if (instance == null) {
                    instance = buildDatabase(context);
                }
            }
        }
        return instance;
    }

    //数据库创建
    private static RtkDataBase buildDatabase(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), RtkDataBase.class, "rtk_info.db")
                .allowMainThreadQueries().build();
    }

    public abstract RtkDao getRtkDao();

}
