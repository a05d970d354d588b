/*
 * Provides logging to native code and to JavaScript. The static d/i/w/e helpers write through XLog
 * to logcat and to dated files in a "logs" folder, and the e helpers also report to Sentry.
 * initLogger must run first, because it sets folderPath, and logs() and getAllLog() read that
 * folder. logs() returns the file paths. getAllLog() reads files with names sorted descending and
 * returns the lines stamped at or after a given time, along with any lines it cannot parse.
 */
package cn.raltalin.lightlogger;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Logger extends ReactContextBaseJavaModule {
    private static final String TAG = "logger";

    /**
     * 设置日志保存期限为 15 天
     */
    private static final long MAX_TIME = 15L * 24 * 60 * 60 * 1000;

    /**
     * Null until initLogger runs. new File(null) throws NullPointerException, so logs() and
     * getAllLog() depend on initLogger being called first.
     */
    private static String folderPath = null;

    public Logger(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Logger";
    }

    @ReactMethod
    public void log(int level, String tag, String message) {
        // level is an Android Log priority, such as Log.DEBUG (3). Anything below the level set in
        // initLogger is dropped by XLog.
        XLog.tag(tag).log(level, message);
    }

    @ReactMethod
    public void logs(Promise promise) {
        WritableArray array = Arguments.createArray();
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        // listFiles() returns null when the folder is missing or is not a directory; JavaScript
        // then gets an empty array.
        if (files == null) {
            promise.resolve(array);
            return;
        }
        List<String> result = new ArrayList<>();
        for (File file : Objects.requireNonNull(files)) {
            // Absolute paths are returned in whatever order listFiles() gives; they are not
            // sorted.
            String fileName = file.getAbsolutePath();
            result.add(fileName);
        }
        for (String logPath : result) {
            array.pushString(logPath);
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void getAllLog(String offsetTime, Promise promise) {
        try {
            WritableArray writableArray = Arguments.createArray();
            boolean finished = false;
            File folder = new File(folderPath);
            if (folder.listFiles() == null) {
                promise.resolve(writableArray);
                return;
            }
            // Names are sorted and then reversed into descending order, so with date-based file
            // names the newest file is read first.
            List<String> list = Arrays.asList(folder.list());
            Collections.sort(list);
            Collections.reverse(list);
            // offsetTime must be decimal epoch milliseconds. A NumberFormatException is not an
            // IOException, so it escapes the handler below.
            long time = Long.parseLong(offsetTime);
            for (String fileName : list) {
                // After one line older than the offset has been seen, the remaining files are
                // skipped. The rest of the current file is still read, and its newer lines are
                // still added.
                if (finished) {
                    continue;
                }
                File logFile = new File(folder, fileName);
                try (InputStream instream = new FileInputStream(logFile);
                     InputStreamReader inputreader = new InputStreamReader(instream);
                     BufferedReader buffreader = new BufferedReader(inputreader)) {
                    // 分行读取
                    String line;
                    while ((line = buffreader.readLine()) != null) {
                        try {
                            // The 23-character timestamp is parsed to the millisecond. Lines shorter
                            // than 23 characters throw and are reported as unparsable.
                            long lineTime = getStringToDate(line.substring(0, 23), "yyyy-MM-dd HH:mm:ss.SSS");
                            String level = "E/";
                            // ClassicFlattener lines look like "<23-char timestamp> D/tag: msg",
                            // so characters 24 and 25 give "D/". Lines shorter than 26 characters
                            // default to "E/".
                            if (line.length() >= 26) {
                                level = line.substring(24, 26);
                            }
                            if (lineTime >= time) {
                                WritableMap map = Arguments.createMap();
                                map.putString("level", level);
                                map.putString("message", line);
                                writableArray.pushMap(map);
                            } else if (lineTime == 0) {
                                WritableMap map = Arguments.createMap();
                                map.putString("level", "E/");
                                map.putString("message", "本条日志解析失败，日志原始内容 - " + line);
                                writableArray.pushMap(map);
                            } else {
                                finished = true;
                            }
                        } catch (Exception e) {
                            WritableMap map = Arguments.createMap();
                            map.putString("level", "E/");
                            map.putString("message", "本条日志解析失败，日志原始内容 - " + line);
                            writableArray.pushMap(map);
                        }
                    }
                }
            }
            promise.resolve(writableArray);
        } catch (IOException e) {
            e(TAG, "获取日志失败：", e);
            promise.resolve(false);
        }
    }

    public static void initLogger(Context context) {
        // Logs go to a "logs" subfolder of the app-specific external Documents directory.
        folderPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(Log.DEBUG)
                .build();
        // This gives one file per date-generated name, with no size-based backup and deletion by
        // age.
        FilePrinter filePrinter = new FilePrinter.Builder(folderPath)
                .fileNameGenerator(new DateFileNameGenerator())
                .backupStrategy(new NeverBackupStrategy())
                .cleanStrategy(new FileLastModifiedCleanStrategy(MAX_TIME))
                .flattener(new ClassicFlattener())
                .build();
        // Every log entry goes to both logcat and the file printer.
        XLog.init(config, new AndroidPrinter(), filePrinter);
        XLog.tag(TAG).d("Log folder path: " + folderPath);
    }

    /**
     * The d, i and w overloads only forward to XLog with the given tag; they do not send anything
     * to Sentry.
     */
    public static void d(String tag, Object obj) {
        XLog.tag(tag).d(obj);
    }

    public static void d(String tag, Object[] args) {
        XLog.tag(tag).d(args);
    }

    public static void d(String tag, String format, Object... args) {
        XLog.tag(tag).d(format, args);
    }

    public static void d(String tag, String msg) {
        XLog.tag(tag).d(msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        XLog.tag(tag).d(msg, tr);
    }

    public static void i(String tag, Object object) {
        XLog.tag(tag).i(object);
    }

    public static void i(String tag, Object[] args) {
        XLog.tag(tag).i(args);
    }

    public static void i(String tag, String format, Object... args) {
        XLog.tag(tag).i(format, args);
    }

    public static void i(String tag, String msg) {
        XLog.tag(tag).i(msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        XLog.tag(tag).i(msg, tr);
    }

    public static void w(String tag, Object object) {
        XLog.tag(tag).w(object);
    }

    public static void w(String tag, Object[] args) {
        XLog.tag(tag).w(args);
    }

    public static void w(String tag, String format, Object... args) {
        XLog.tag(tag).w(format, args);
    }

    public static void w(String tag, String msg) {
        XLog.tag(tag).w(msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        XLog.tag(tag).w(msg, tr);
    }

    /**
     * Each e overload also reports to Sentry. A Throwable is sent as an exception; anything else
     * is sent as text via String.valueOf, so null becomes "null".
     */
    public static void e(String tag, Object object) {
        XLog.tag(tag).e(object);
        if (object instanceof Throwable) {
            Sentry.captureException((Throwable) object);
        } else {
            Sentry.captureMessage(String.valueOf(object));
        }
    }

    public static void e(String tag, Object[] args) {
        XLog.tag(tag).e(args);
        // deepToString also prints nested arrays, for example {1, {2}} → "[1, [2]]".
        Sentry.captureMessage(Arrays.deepToString(args));
    }

    public static void e(String tag, String format, Object... args) {
        XLog.tag(tag).e(format, args);
        // formatArgs makes the Sentry text match the logged text, including the case where format
        // is null.
        Sentry.captureMessage(Logger.formatArgs(format, args));
    }

    public static void e(String tag, String msg) {
        XLog.tag(tag).e(msg);
        Sentry.captureMessage(msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        XLog.tag(tag).e(msg, tr);
        // Only the throwable reaches Sentry here; msg goes only to the log.
        Sentry.captureException(tr);
    }

    /**
     * With a non-null format, the result is String.format. With a null format, the args are joined
     * with ", ", so {1, "a"} → "1, a".
     */
    private static String formatArgs(String format, Object... args) {
        if (format != null) {
            return String.format(format, args);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0, N = args.length; i < N; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(args[i]);
        }

        return sb.toString();
    }

    /**
     * Parses with the default locale and time zone and returns epoch milliseconds. On a
     * ParseException it logs and reports the error, then returns 0, which getAllLog treats as
     * unparsable.
     */
    private static long getStringToDate(String dateString, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Date date = new Date();
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e(TAG, "时间转换时间戳失败：", e);
            return 0;
        }
        return date.getTime();
    }
}
