/*
 * Appends a byte block to the given file followed by one space byte (32), so successive blocks
 * stay separated; an IOException is only printed. cachePath is not used by writeRtcm.
 */
package cn.rensator.rtklib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class FileWriteUtils {

    static File cachePath = new File(Environment.getDownloadCacheDirectory().getAbsoluteFile() + "/rtcm_cmcc");

    static void writeRtcm(File file, byte[] bytes) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, true); // second parameter appends to existing file
            fileOutputStream.write(bytes);
            fileOutputStream.write(32);
            fileOutputStream.close();
            Log.d("File", "Data written to file successfully");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
