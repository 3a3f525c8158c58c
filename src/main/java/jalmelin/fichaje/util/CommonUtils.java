/*
 * Static helpers for dates pinned to the CET zone, external-storage folder checks, logging, the
 * stored user ID, the local database, network state and the automatic-time setting. Every Log
 * overload ends in the three-argument Log, which reads the CommonSettings flags. When file logging
 * is on, it calls checkStorage to get the folder, and checkStorage reads localized error texts
 * through MainApplication's context. getDateTime writes "dd-MM-yyyy HH:mm:ss" text, and
 * getDateTimeDiff parses that same pattern. setUser writes the user ID to the default shared
 * preferences under "IDEmpleado", getUser reads it, and clearUser removes it together with
 * "Password".
 */
package jalmelin.fichaje.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import jalmelin.fichaje.MainApplication;
import jalmelin.fichaje.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class CommonUtils {

    /**
     * Shared by getDateTime and by the parsing side of dateStringFormat, so both read and write
     * wall-clock times in CET rather than the device zone.
     */
    public static TimeZone getFixedTimeZone() {
        return TimeZone.getTimeZone("CET");
    }

    public static String getDateTime() {
        Calendar c = Calendar.getInstance(getFixedTimeZone());
        // Builds "dd-MM-yyyy HH:mm:ss" by hand. Calendar.MONTH is zero-based, so +1 is needed:
        // month index 2 becomes 3 and prints as "03". The year is not padded.
        return twoDigit(c.get(Calendar.DATE)) + "-" + twoDigit(c.get(Calendar.MONTH) + 1)
                + "-" + c.get(Calendar.YEAR) + " " + twoDigit(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigit(c.get(Calendar.MINUTE))
                + ":" + twoDigit(c.get(Calendar.SECOND));
    }

    /**
     * Parses with fromFormat in CET but formats with toFormat in the device's default zone,
     * because the output formatter never has its zone set.
     */
    public static String dateStringFormat(String dateString, String fromFormat, String toFormat) {

        DateFormat fromDateFormat = new SimpleDateFormat(fromFormat);
        fromDateFormat.setTimeZone(getFixedTimeZone());
        DateFormat toDateFormat = new SimpleDateFormat(toFormat);

        // If parsing fails, the exception is logged and the input string comes back unchanged, so
        // callers get the original text rather than null.
        try {
            dateString = toDateFormat.format(fromDateFormat.parse(dateString));
        } catch (ParseException e) {
            CommonUtils.Log(e);
            e.printStackTrace();
        }

        return dateString;

    }

    /**
     * Returns the whole seconds elapsed from the given "dd-MM-yyyy HH:mm:ss" time to now. For
     * example, a time 90.7 s ago gives 90. A future time gives a negative value. Text that cannot
     * be parsed gives 0.
     */
    public static int getDateTimeDiff(String date) {

        // This formatter has no zone set, so the text is read in the device's default zone, unlike
        // the CET text getDateTime produces.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date now = new Date();
        Date then;

        int diff=0;

        try {
            then = dateFormat.parse(date);
            // getTime differences are in milliseconds, so dividing by 1000 gives seconds, and the
            // int cast truncates any fraction.
            diff = (int)((now.getTime() - then.getTime())/1000);
        } catch (ParseException e) {
            CommonUtils.Log(e);
            e.printStackTrace();
        }

        return diff;
    }

    /**
     * Values under 10 get a leading zero, and larger values keep only their last two digits: 7
     * gives "07", 45 gives "45", 123 gives "23".
     */
    private static String twoDigit(int value) {
        if (value < 10)
            return "0" + value;
        String str = Integer.toString(value);
        return str.substring(str.length() - 2);
    }

    /**
     * Resolves path under the external storage root and creates any missing directories. If
     * creation fails, it throws an Exception whose message is a localized text chosen from the
     * current storage state.
     */
    public static File checkStorage(String path) throws Exception {

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), path);

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {

                String state = Environment.getExternalStorageState();
                String myerror = "";

                // Each storage state maps to its own string resource.
                switch(state) {
                    case Environment.MEDIA_MOUNTED:
                        // mounted but the folder could not be created: error with empty message
                        break;

                    case Environment.MEDIA_REMOVED:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_removed);
                        break;

                    case Environment.MEDIA_UNMOUNTED:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_unmounted);
                        break;

                    case Environment.MEDIA_CHECKING:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_checking);
                        break;

                    case Environment.MEDIA_NOFS:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_nofs);
                        break;

                    case Environment.MEDIA_MOUNTED_READ_ONLY:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_mounted_read_only);
                        break;

                    case Environment.MEDIA_SHARED:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_shared);
                        break;

                    case Environment.MEDIA_BAD_REMOVAL:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_bad_removal);
                        break;

                    case Environment.MEDIA_UNMOUNTABLE:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_unmountable);
                        break;

                    case Environment.MEDIA_UNKNOWN:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_unknown);
                        break;

                    // Any state not listed above gets the same text as MEDIA_UNKNOWN.
                    default:
                        myerror = MainApplication.getContext()
                                .getResources().getString(R.string.error_media_unknown);
                        break;
                }

                // Thrown for every failed mkdirs, including the mounted case whose message is
                // empty.
                throw new Exception(myerror);
            }

        }

        return mediaStorageDir;
    }

    /**
     * This and the next two overloads fill in DEBUG as the level and/or a null tag, so the full
     * Log picks the tag from the level.
     */
    public static void Log(String message) {
        Log(message, Log.DEBUG, null);
    }

    public static void Log(String message, String tag) {
        Log(message, Log.DEBUG, tag);
    }

    public static void Log(String message, int logLevel) {
        Log(message, logLevel, null);
    }

    /**
     * Logs the exception's message followed by its full stack trace at ERROR level under a fixed
     * tag. A null message prints as "null".
     */
    public static void Log(Throwable e) {

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);

        Log(e.getMessage() + "\n" + writer, Log.ERROR, "############");

    }

    /**
     * Writes message to the log file when file logging is on, and to logcat when console logging
     * is on. The two outputs are independent, so a failure writing the file never stops the
     * console output.
     */
    public static void Log(String message, int logLevel, String tag) {
        try {

            // With no tag given, the tag is the level's name. An unknown level leaves the tag
            // null.
            if (tag == null) {
                switch (logLevel) {
                    case Log.VERBOSE:
                        tag = "VERBOSE";
                        break;
                    case Log.DEBUG:
                        tag = "DEBUG";
                        break;
                    case Log.INFO:
                        tag = "INFO";
                        break;
                    case Log.WARN:
                        tag = "WARNING";
                        break;
                    case Log.ERROR:
                        tag = "ERROR";
                        break;
                    default:
                }
            }

            if (CommonSettings.isLogToFile()) {

                File mediaStorageDir = checkStorage(CommonSettings.getStorageFolder());

                // The timestamp uses the device's default zone, not CET, so file entries can
                // differ from getDateTime by the zone offset.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                File logFile = new File(mediaStorageDir.getPath() + File.separator + CommonSettings.getLogFile());

                // Append mode keeps earlier lines, so the log file grows across calls.
                FileOutputStream f = new FileOutputStream(logFile, true);
                PrintWriter pw = new PrintWriter(f);
                pw.println(timeStamp + ": " + message);
                pw.flush();
                pw.close();
                f.close();

            }

        } catch (Exception e) {
            // Any failure while writing the file (storage missing, file not openable) is only
            // reported to logcat, and only when console logging is on. The caller never sees it.
            if (CommonSettings.isLogToConsole()) {
                Log.e(tag, e.getMessage());
            }
        } finally {

            // This runs in finally so the message reaches logcat whether the file write succeeded,
            // failed or was skipped.
            if (CommonSettings.isLogToConsole()) {
                switch (logLevel) {
                    case Log.VERBOSE:
                        Log.v(tag, message);
                        break;
                    case Log.DEBUG:
                        Log.d(tag, message);
                        break;
                    case Log.INFO:
                        Log.i(tag, message);
                        break;
                    case Log.WARN:
                        Log.w(tag, message);
                        break;
                    case Log.ERROR:
                        Log.e(tag, message);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Reads the stream to its end line by line. readLine drops line terminators and none are added
     * back, so "a\nb" comes back as "ab". Closing the reader also closes the given stream.
     */
    public static String getStringFromInputStream(InputStream in) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while((line = reader.readLine()) != null) {
            out.append(line);
        }

        reader.close();

        return out.toString();
    }

    /**
     * Logs the user out by removing both the stored employee ID and the password.
     */
    public static void clearUser() {

        //We need an Editor object to make preference changes.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("IDEmpleado");
        editor.remove("Password");

        // commit writes the change at once, before this method returns.
        editor.commit();
    }

    /**
     * Empties both tables but keeps the schema, then closes the connection.
     */
    public static void clearDB() {

        DatabaseHelper dbh = new DatabaseHelper();
        dbh.clearDataBase();
        dbh.closeDB();

    }

    /**
     * Returns "NotFound" when no ID is stored, for example after clearUser.
     */
    public static String getUser() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());

        return settings.getString("IDEmpleado", "NotFound");
    }

    public static void setUser(String IDEmpleado) {
        //We need an Editor object to make preference changes.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("IDEmpleado", IDEmpleado);

        editor.commit();

    }

    /**
     * True only when there is an active network and it reports connected. With no active network
     * it is false.
     */
    public static boolean isNetworkEnabled() {

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isAutomaticDateAndTime(Context context) {

        // AUTO_TIME is 1 when the device takes its time from the network. A missing setting
        // defaults to 0, which counts as off.
        int autoTimeEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);

        return autoTimeEnabled == 1;

    }
}
