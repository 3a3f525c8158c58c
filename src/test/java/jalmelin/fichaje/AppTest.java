/*
 * Base for the Robolectric tests: before each test the phone gets NFC, automatic time, CET as the
 * default zone and mounted external storage, and launch then builds MainActivity through an
 * ActivityController kept in fields. The helpers run the main looper until it is idle, deliver NFC
 * tag intents to the running activity, wait until the fragment tagged "progress" is gone, and
 * write readers and readings straight into the database. Subclasses call launch before tap,
 * finishRequests or anything else that uses controller or activity, because those fields stay null
 * until launch sets them.
 */
package jalmelin.fichaje;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.TimeZone;

import jalmelin.fichaje.dao.Reader;
import jalmelin.fichaje.dao.Reading;
import jalmelin.fichaje.util.CommonUtils;
import jalmelin.fichaje.util.DatabaseHelper;

/** The phone as the app expects it (NFC, automatic time, CET, storage) and the host's steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set by setUpPhone before every test; controller and activity below are set only by launch.
     */
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** What the runtime's own uncaught-exception handler got */
    protected static Throwable handedOn;

    /** Android's runtime has an uncaught-exception handler before the app's classes load; so has this host */
    @BeforeClass
    public static void installRuntimeHandler() {
        // A handler is installed only when none exists yet, so a default handler set earlier in
        // the JVM is kept; tests read handedOn to see whether an exception reached this one.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn = e);
    }

    @Before
    public void setUpPhone() {
        // Readings carry CET date strings, so the JVM default zone is set to match before anything
        // creates or parses a date.
        TimeZone.setDefault(TimeZone.getTimeZone("CET"));
        app = RuntimeEnvironment.getApplication();
        // The activity refuses to run without NFC or without automatic time (see the toast tests
        // in MainActivityTest), so both are switched on here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // Mounted storage lets the log file under external storage be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches MainActivity as the launcher does */
    protected MainActivity launch() {
        // setup() takes the activity through create, start and resume, so menus, the list and any
        // login dialog exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Work that the activity posts during startup, such as showing the login dialog, runs only
        // when the looper is idled.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the tasks on the main looper that are due now; posted UI work in these tests
        // happens only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NFC tag with this id (hex) tapped on the phone, and the requests it starts answered */
    protected void tap(String hexId) {
        // Two hex digits make one byte: "04A1B2C3" gives 4 bytes, 0x04, 0xA1, 0xB2 and 0xC3, and
        // the cast turns 0xA1 (161) into -95; with an odd length the last digit is dropped.
        byte[] id = new byte[hexId.length() / 2];
        for (int i = 0; i < id.length; i++)
            id[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        // Delivers the tag intent to the running activity as a new intent, with the id bytes under
        // EXTRA_ID.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
        finishRequests();
    }

    /** Waits for the answers of the requests under way: until no progress dialog is left */
    protected void finishRequests() {
        // Requests run on other threads, so the loop idles the main looper, checks for the
        // progress fragment and sleeps 20 ms, for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            // A request under way is marked by the fragment tagged "progress"; once it is gone,
            // its answer has been handled.
            if (activity.getSupportFragmentManager().findFragmentByTag("progress") == null)
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("a progress dialog is still open");
    }

    protected static String latestAlertMessage() {
        // Message of the most recently shown alert dialog, which may already be closed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected static void storeReaders(Reader... readers) {
        // Tests call this before launch, so the list the activity builds at creation already holds
        // these rows.
        DatabaseHelper dbh = new DatabaseHelper();
        for (Reader reader : readers)
            dbh.createReader(reader);
        dbh.closeDB();
    }

    protected static void storeReading(int readerId, String date, boolean pending) {
        DatabaseHelper dbh = new DatabaseHelper();
        // The reading is stored for whichever employee CommonUtils holds at this moment, so tests
        // call setUser first.
        dbh.createReading(new Reading(CommonUtils.getUser(), readerId, date, pending));
        dbh.closeDB();
    }

    /** The text fields under a view, in order */
    protected static void collect(View view, List<EditText> fields) {
        // Depth first, children in index order, so the fields come out in layout order.
        if (view instanceof EditText)
            fields.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), fields);
    }
}
