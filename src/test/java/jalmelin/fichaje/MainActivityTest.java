/*
 * Drives MainActivity through launch, its options menu and its reading list, and checks the login
 * dialog, grouping and folding by day, logout, the about and help screens, the startup checks and
 * logging. Each test sets up the employee, readers and readings it needs before launch, because
 * the list is filled when the activity is created. The two startup-check tests build the activity
 * only up to create, since that is where the activity toasts and finishes.
 */
package jalmelin.fichaje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import jalmelin.fichaje.dao.Reader;
import jalmelin.fichaje.util.CommonSettings;
import jalmelin.fichaje.util.CommonUtils;
import jalmelin.fichaje.util.DatabaseHelper;

public class MainActivityTest extends AppTest {

    @Test
    public void launchWithoutEmployeeShowsLoginDialog() {
        launch();
        // No employee is stored, so launch leaves a login dialog that can be reached through
        // MainApplication.
        AlertDialog login = (AlertDialog) MainApplication.getLoginDialog();
        assertTrue(login.isShowing());
        // A dialog that can't be cancelled can't be dismissed by back or an outside touch, so the
        // user must log in.
        assertFalse(shadowOf(login).isCancelable());
        List<EditText> fields = new ArrayList<>();
        // collect walks the dialog's views in order, so the id field comes first and the password
        // second; the hints tell them apart.
        collect(login.getWindow().getDecorView(), fields);
        assertEquals(2, fields.size());
        assertEquals(string(R.string.IDEmpleado), fields.get(0).getHint().toString());
        assertEquals(string(R.string.Password), fields.get(1).getHint().toString());
    }

    @Test
    public void launchWithEmployeeShowsReadingsByDayAndHeaderFoldsTheDay() {
        // With a stored employee, launch makes no login dialog, and storeReading tags the readings
        // with this id.
        CommonUtils.setUser("E001");
        storeReaders(new Reader(1, "04A1B2C3", "Entrada principal", 1), new Reader(2, "04D4E5F6", "Almacén", 1));
        storeReading(1, "15-12-2026 08:00:00", false);
        storeReading(1, "16-12-2026 08:05:00", false);
        // Three readings over two days, only the 14:30 one pending.
        storeReading(2, "16-12-2026 14:30:00", true);
        launch();
        // Null rather than hidden: with a stored employee the dialog is never made.
        assertNull(MainApplication.getLoginDialog());

        RecyclerView list = activity.findViewById(R.id.readingList);
        // RecyclerView makes child views only on layout, and getChildCount counts those views, not
        // the adapter's items.
        layout(list);
        // newest day open with its two readings, newest first; the older day folded
        assertEquals(4, list.getChildCount());
        // The day header comes from the reading's date string; 16-12-2026 falls on a Wednesday.
        assertEquals("Wednesday, 16 Dec", ((TextView) list.getChildAt(0).findViewById(R.id.dayText)).getText().toString());
        // The arrow's content description shows the fold state: "collapse" on an open day,
        // "expand" on a folded one.
        assertEquals(string(R.string.collapse), list.getChildAt(0).findViewById(R.id.arrow).getContentDescription());
        // The 14:30 row comes before 08:05 because readings are newest first; a pending reading
        // has the cloud-off icon and a sent one the cloud-done icon.
        assertRow(list.getChildAt(1), "Almacén", "14:30", R.drawable.ic_cloud_off_24dp);
        assertRow(list.getChildAt(2), "Entrada principal", "08:05", R.drawable.ic_cloud_done_24dp);
        View older = list.getChildAt(3);
        assertEquals("Tuesday, 15 Dec", ((TextView) older.findViewById(R.id.dayText)).getText().toString());
        assertEquals(string(R.string.expand), older.findViewById(R.id.arrow).getContentDescription());

        // Tapping a header toggles its day; opening 15 Dec adds its one reading: 4 + 1 = 5 views.
        older.performClick();
        layout(list);
        assertEquals(5, list.getChildCount());
        assertEquals(string(R.string.collapse), list.getChildAt(3).findViewById(R.id.arrow).getContentDescription());
        assertRow(list.getChildAt(4), "Entrada principal", "08:00", R.drawable.ic_cloud_done_24dp);

        // Folding 16 Dec hides its two readings: 5 - 2 = 3 views, the two headers and the 08:00
        // reading of 15 Dec.
        list.getChildAt(0).performClick();
        layout(list);
        assertEquals(3, list.getChildCount());
        assertEquals(string(R.string.expand), list.getChildAt(0).findViewById(R.id.arrow).getContentDescription());
        // a reading below a folded day
        assertRow(list.getChildAt(2), "Entrada principal", "08:00", R.drawable.ic_cloud_done_24dp);
    }

    private static void layout(RecyclerView list) {
        idle();
        // An exact 1080 x 1920 size leaves room for every row here, so all of them are laid out
        // and counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static void assertRow(View row, String label, String time, int icon) {
        assertEquals(label, ((TextView) row.findViewById(R.id.readingReader)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.readingDate)).getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was made from.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.readingPending)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void logoutAcceptClearsEverythingAndCancelKeepsIt() {
        CommonUtils.setUser("E001");
        storeReaders(new Reader(1, "04A1B2C3", "Entrada principal", 1));
        storeReading(1, "16-12-2026 08:05:00", false);
        launch();

        // The logout item asks for confirmation first; idling shows that dialog.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves the employee and the stored readings untouched.
        assertEquals("E001", CommonUtils.getUser());
        assertEquals(1, new DatabaseHelper().getAllReadings().size());

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // "NotFound" is what getUser gives when no employee is stored; accepting clears the
        // employee, all readings and all readers, and asks for a login again.
        assertEquals("NotFound", CommonUtils.getUser());
        assertEquals(0, new DatabaseHelper().getAllReadings().size());
        assertEquals(0, new DatabaseHelper().getAllReaders().size());
        assertTrue(MainApplication.getLoginDialog().isShowing());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        CommonUtils.setUser("E001");
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The text puts the app name and the build's versionName into the aboutText format, so it
        // changes with the version.
        assertEquals("Fichaje\nVersión 1.6", ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
    }

    @Test
    public void helpOpensTheHelpLinkInABrowser() {
        CommonUtils.setUser("E001");
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Help opens CommonSettings' help link with an ACTION_VIEW intent.
        assertEquals(CommonSettings.getHelpLink(), intent.getDataString());
    }

    @Test
    public void withoutAutomaticTimeTheAppToastsAndCloses() {
        // Turning automatic time off here overrides setUpPhone; only create() is run, because the
        // check and the finish happen there.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(string(R.string.error_automaticDateAndTimeDisabled), ShadowToast.getTextOfLatestToast());
        // isFinishing is true once the activity has called finish.
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutNfcTheAppToastsAndCloses() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(string(R.string.error_nfc_unsupported), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logGoesToTheFileAndConsoleAndUncaughtExceptionsAreLoggedAndHandedOn() throws Exception {
        // Log file path on external storage, which setUpPhone mounted.
        File logFile = new File(Environment.getExternalStorageDirectory(), "Fichaje/LogFichaje.txt");
        CommonUtils.Log("Fichaje de prueba");
        // The whole file has to match, so it may hold only this line: eight digits, an underscore,
        // six digits, a colon, the message and a newline.
        assertTrue(read(logFile).matches("(?s)\\d{8}_\\d{6}: Fichaje de prueba\\n"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Fichaje de prueba")));

        IllegalStateException uncaught = new IllegalStateException("fallo sin capturar");
        // Calls whatever default handler is in place, as the runtime does with an uncaught
        // exception; the test expects the message in the log file and the same object in handedOn.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uncaught);
        assertTrue(read(logFile).contains("fallo sin capturar"));
        assertSame(uncaught, handedOn);
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
