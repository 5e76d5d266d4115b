/*
 * Appends log lines to timestamped files under the external storage folder rtk/Logs. init must run
 * first to set logPath; before that each write only reports an error through Log.e and the message
 * is lost. The five level methods hand a one-letter level to writeToFile, which is synchronized so
 * lines from different threads do not interleave and the shared SimpleDateFormat is used by one
 * thread at a time.
 */
package cn.rensator.rtklib.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 将程序中的log写入文件
 */
public class LogToFile {

  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
  private static final char VERBOSE = 'v';
  private static final char DEBUG = 'd';
  private static final char INFO = 'i';
  private static final char WARN = 'w';
  private static final char ERROR= 'e';
  private static String logPath;

  public static final String savePath = Environment.getExternalStorageDirectory() + "/rtk/";

  public static void init(Context context) {
    // getFilePath ignores the context, creates savePath if absent and returns it; the Logs
    // subfolder is made later by writeToFile.
    logPath= getFilePath(context) + "/Logs";
  }

  private static String getFilePath(Context context){
    File file = new File(savePath);
    if (!file.exists()) {
      file.mkdirs();
    }
    return savePath;
  }

  public static void v(String tag,String msg) {
    writeToFile(VERBOSE, tag, msg);
  }

  public static void d(String tag,String msg) {
    writeToFile(DEBUG, tag, msg);
  }

  public static void i(String tag,String msg) {
    writeToFile(INFO, tag, msg);
  }

  public static void w(String tag,String msg) {
    writeToFile(WARN, tag, msg);
  }

  public static void e(String tag,String msg) {
    writeToFile(ERROR, tag, msg);
  }

  private static synchronized void writeToFile(char type, String tag,String msg) {
    String path;
    if(logPath ==null){
      Log.e(TAG,"logPath == null ，未初始化LogToFile");
      return;
    }else{
      // The file name carries the time to the second, so calls within the same second share one
      // file and each later second starts a new one.
      path =logPath + "/log_" + dateFormat.format(new Date()) + ".log";
    }
    // Line format: timestamp, level letter, tag, message.
    String log = dateFormat.format(new Date()) + " " + type + " " + tag + " " + msg + "\n";
    File dir = new File(logPath);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    FileOutputStream fos = null;
    BufferedWriter bw = null;
    try {
      fos = new FileOutputStream(path, true);
      bw = new BufferedWriter(new OutputStreamWriter(fos));
      bw.write(log);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e){
      e.printStackTrace();
    } finally {
      try {
        // Closing the writer flushes its buffer and closes fos; without it the text could stay
        // unwritten.
        if (bw != null)
          bw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private static String TAG = LogToFile.class.getSimpleName();

}
