/*
 * Provides the app's logging: a static facade that writes through XLog to logcat and to date-named
 * log files, plus React Native methods that let JavaScript log, list the log files and read recent
 * entries back. initLogger must run once before the rest, because it sets the shared folderPath
 * and isInitialized state. Most static writers do nothing until isInitialized is true. The e
 * overloads also report every call to Sentry, whether or not the logger is initialized. getAllLog
 * reads the files written by the file printer and parses the timestamp and level that its
 * flattener puts at the start of each line.
 */
package cn.raltalin.light.util.logger;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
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

    public Logger(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private static final String TAG = "logger";
    /**
     * Fifteen days in milliseconds, 15 × 24 × 60 × 60 × 1000 = 1,296,000,000; the file cleaner
     * deletes log files last modified longer ago than this.
     */
    private static final long MAX_TIME = 15L * 24 * 60 * 60 * 1000;
    /**
     * Set only by initLogger; logs() and getAllLog() build a File from it, so they rely on
     * initLogger having run first.
     */
    private static String folderPath;

    @Override
    public String getName() {
        return "Logger";
    }


    /**
     * The level number is passed to XLog unchanged, and because initLogger sets the minimum level
     * to Log.DEBUG, lower levels are dropped.
     */
    @ReactMethod
    public void log(int level, String tag, String message) {
        XLog.tag(tag).log(level, message);
    }

    /**
     * Resolves with the absolute path of every entry in the log folder, in whatever order
     * listFiles gives; a missing or unreadable folder yields an empty array, not a rejection.
     */
    @ReactMethod
    public void logs(Promise promise) {
        WritableArray array = Arguments.createArray();
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        if (files == null) {
            promise.resolve(array);
            return;
        }
        List<String> logPaths = new ArrayList<>();
        for (File file : Objects.requireNonNull(files)) {
            logPaths.add(file.getAbsolutePath());
        }
        for (String path : logPaths){
            array.pushString(path);
        }
        promise.resolve(array);
    }


    /**
     * Resolves with the entries timed at or after the given epoch-millisecond string, each as a
     * map of level and full line, visiting files in reverse name order.
     */
    @ReactMethod
    public void getAllLog(String timestamp, final Promise promise) {
        try {
            WritableArray array = Arguments.createArray();
            File folder = new File(folderPath);
            File[] files = folder.listFiles();
            if (files == null) {
                promise.resolve(array);
                return;
            }
            List<String> fileList = Arrays.asList(folder.list());
            Collections.sort(fileList);
            Collections.reverse(fileList);
            long limitTime = Long.parseLong(timestamp);
            // finish only stops later files: the current file is still read to its end, with each
            // line filtered by its own time. Example: with limit T, a file holding lines at T-5
            // then T+1 sets finish on the first, still returns the second, and older files are
            // then skipped.
            boolean finish = false;
            for (String fileName : fileList) {
                if (!finish) {
                    File logFile = new File(folder, fileName);
                    try (FileInputStream fileInputStream = new FileInputStream(logFile);
                         InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                         BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            try{
                                long lineTime = 0L;
                                String level = "E/";
                                // The 23-character timestamp is parsed to the millisecond, in the
                                // device time zone.
                                lineTime = getStringToDate(line.substring(0, 23), "yyyy-MM-dd HH:mm:ss.SSS");
                                // In the classic flattener's layout the 23-character timestamp is
                                // followed by a space, then the level letter and a slash, so
                                // characters 24 and 25 give, for example, "D/"; shorter lines keep
                                // "E/".
                                if (line.length() >= 26) level = line.substring(24, 26);
                                if (lineTime >= limitTime) {
                                    WritableMap map = Arguments.createMap();
                                    map.putString("level", level);
                                    map.putString("message", line);
                                    array.pushMap(map);
                                } else if (lineTime == 0L){
                                    WritableMap map = Arguments.createMap();
                                    map.putString("level", "E/");
                                    map.putString("message", "本条日志解析失败，日志原始内容 - " + line);
                                    array.pushMap(map);
                                } else {
                                    finish = true;
                                }
                            } catch (Exception e){
                                WritableMap map = Arguments.createMap();
                                map.putString("level", "E/");
                                map.putString("message", "本条日志解析失败，日志原始内容 - " + line);
                                array.pushMap(map);
                            }
                        }
                    }
                }
            }
            promise.resolve(array);


        } catch (IOException ioException) {
            // A read failure is logged, and through e() also reported to Sentry, and the promise
            // then resolves with false instead of an array, so callers must handle both result
            // types.
            e(TAG, "获取日志失败：", ioException);
            promise.resolve(false);
        }

    }


    /**
     * Set true only at the end of a successful initLogger; it blocks a second initialization and
     * gates most static writers.
     */
    private static boolean isInitialized = false;

    public static void initLogger(Context context) {
        if (isInitialized) {
            XLog.tag(TAG).d("logger is already initialized, do not initialize again");
            return;
        }
        // define log folder path
        folderPath = Objects.requireNonNull(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)).getAbsolutePath() + "/logs";
        // configurations
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(Log.DEBUG)
                .build();

        // custom printer defined below
        Printer filePrinter = new FilePrinter.Builder(folderPath)
                .fileNameGenerator(new DateFileNameGenerator())
                .backupStrategy(new NeverBackupStrategy())
                .cleanStrategy(new FileLastModifiedCleanStrategy(MAX_TIME))
                .flattener(new ClassicFlattener())
                .build();
        // printers
        Printer[] printers = {
                new AndroidPrinter(),       // Printer that print the log using android.util.Log
                filePrinter,                // custom printer defined above
        };

        // do initialize
        XLog.init(config, printers);
        XLog.tag(TAG).d("Log folder path: " + folderPath);
        isInitialized = true;
    }

    public static void d(String tag, final Object object) {
        XLog.tag(tag).d(object);
    }

    public static void d(String tag, final Object[] array) {
        XLog.tag(tag).d(array);
    }

    public static void d(String tag, final String format, Object... args) {
        if (isInitialized)  XLog.tag(tag).d(format, args);
    }

    public static void d(String tag, final String message) {
        if (isInitialized) XLog.tag(tag).d(message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (isInitialized)  XLog.tag(tag).d(message, throwable);
    }

    public static void i(String tag, final Object object) {
        if (isInitialized) XLog.tag(tag).i(object);
    }

    public static void i(String tag, final Object[] array) {
        if (isInitialized) XLog.tag(tag).i(array);
    }

    public static void i(String tag, final String format, Object... args) {
        if (isInitialized) XLog.tag(tag).i(format, args);
    }

    public static void i(String tag, final String message) {
        if (isInitialized) XLog.tag(tag).i(message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (isInitialized) XLog.tag(tag).i(message, throwable);
    }

    public static void w(String tag, final Object object) {
        if (isInitialized) XLog.tag(tag).w(object);
    }

    public static void w(String tag, final Object[] array) {
        if (isInitialized) XLog.tag(tag).w(array);
    }

    public static void w(String tag, final String format, Object... args) {
        if (isInitialized) XLog.tag(tag).w(format, args);
    }

    public static void w(String tag, final String message) {
        if (isInitialized) XLog.tag(tag).w(message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (isInitialized) XLog.tag(tag).w(message, throwable);
    }

    // err needs report to sentry
    public static void e(String tag, final Object object){
        if (isInitialized) XLog.tag(tag).e(object);
        // A Throwable goes to Sentry as an exception with its stack trace, while any other object,
        // null included, is sent as its String.valueOf text.
        if (object instanceof Throwable) {
            Sentry.captureException((Throwable) object);
        } else {
            Sentry.captureMessage(String.valueOf(object));
        }
    }

    public static void e(String tag, final Object[] array) {
        if (isInitialized) XLog.tag(tag).e(array);
        Sentry.captureMessage(Arrays.deepToString(array));
    }

    public static void e(String tag, final String format, Object... args) {
        if (isInitialized) XLog.tag(tag).e(format, args);
        // The Sentry text is built by formatArgs, separately from XLog's own formatting of the
        // same arguments.
        Sentry.captureMessage(formatArgs(format, args));
    }

    public static void e(String tag, final String message) {
        if (isInitialized) XLog.tag(tag).e(message);
        Sentry.captureMessage(message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (isInitialized) XLog.tag(tag).e(message, throwable);
        // Only the throwable reaches Sentry; the message text goes to XLog alone.
        Sentry.captureException(throwable);
    }

    /**
     * With a format this is String.format, which throws on a mismatched pattern; with a null
     * format the arguments are joined by ", ", so the arguments 1 and "a" give "1, a".
     */
    private static String formatArgs(final String format, Object... args) {
        if (format != null) {
            return String.format(format, args);
        } else {
            StringBuilder sb = new StringBuilder();
            final int N = args.length;

            for (int i = 0; i < N; ++i) {
                if (i != 0) {
                    sb.append(", ");
                }

                sb.append(args[i]);
            }

            return sb.toString();
        }
    }


    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe to share.
     * parse reads from the start of the text, and a ParseException gives 0, which getAllLog treats
     * as a failed line.
     */
    private static long getStringToDate(String time, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date date = new Date();
        try {
            date = formatter.parse(time);
        } catch (ParseException e) {
            return 0L;
        }
        return date.getTime();
    }
}
