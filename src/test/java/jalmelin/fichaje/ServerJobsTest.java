/*
 * Runs the app's network jobs against a local HTTP server started before each test on a free port,
 * whose two URLs go into the system properties fichaje.authUrl and fichaje.url. Tests log in
 * through the dialog, tap NFC tags, sync from the menu or pass an answer straight to
 * onPostExecute, then check the database, the readings the server received, alerts, toasts and
 * preferences. The server is stopped and the properties cleared after each test. A test may call
 * startServer again to change the version the server reports.
 */
package jalmelin.fichaje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import companyserver.CompanyServer;
import jalmelin.fichaje.dao.Reader;
import jalmelin.fichaje.dao.Reading;
import jalmelin.fichaje.util.CommonSettings;
import jalmelin.fichaje.util.CommonUtils;
import jalmelin.fichaje.util.DatabaseHelper;

/** The jobs that talk to the company's services, against the stand-in in stubs/ */
public class ServerJobsTest extends AppTest {

    /**
     * ENTRANCE is stored as reader 1 by launchAsEmployee; STORE is not stored locally, so tapping
     * it makes the app fetch the reader list.
     */
    private static final String ENTRANCE = "04A1B2C3";
    private static final String STORE = "04D4E5F6";

    private CompanyServer server;

    @Before
    public void startServer() throws Exception {
        // Same major and minor as the app's 1.6, so answers carry neither a version error nor a
        // warning.
        startServer("1.6");
    }

    private void startServer(String version) throws Exception {
        // The running server is stopped before it is replaced, so only one listens at a time.
        if (server != null)
            server.stop();
        // Port 0 lets the system pick a free port; getAuthUrl and getUrl report the port actually
        // bound.
        server = new CompanyServer(Path.of("stubs/company-data.json"), 0, version);
        // The URLs are published under these property names before any test launches the app.
        System.setProperty("fichaje.authUrl", server.getAuthUrl());
        System.setProperty("fichaje.url", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("fichaje.authUrl");
        System.clearProperty("fichaje.url");
    }

    /**
     * No employee is stored, so launch shows the login dialog; the id and password are typed in,
     * the dialog is accepted, and the test waits for the answers.
     */
    private void loginWith(String id, String password) {
        launch();
        List<EditText> fields = new ArrayList<>();
        collect(MainApplication.getLoginDialog().getWindow().getDecorView(), fields);
        fields.get(0).setText(id);
        fields.get(1).setText(password);
        acceptLogin();
        finishRequests();
    }

    private static void acceptLogin() {
        ((android.support.v7.app.AlertDialog) MainApplication.getLoginDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void launchAsEmployee() {
        // A stored employee makes launch skip the login, and reader 1 is already known locally.
        CommonUtils.setUser("E001");
        storeReaders(new Reader(1, ENTRANCE, "Entrada principal", 1));
        launch();
    }

    private static List<Reading> readings() {
        return new DatabaseHelper().getAllReadings();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void syncFromMenu() {
        // Runs the activity's handling of the sync menu item; finishRequests then waits for the
        // answers.
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        finishRequests();
    }

    @Test
    public void loginStoresTheEmployeeAndClosesTheDialog() {
        // The id is typed in lower case; the test expects it stored in upper case.
        loginWith("e001", "secreto");
        assertEquals("E001", CommonUtils.getUser());
        // A successful login sets the "Synchronized" preference.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Synchronized", false));
        assertEquals(string(R.string.syncSuccess), latestAlertMessage());
        assertFalse(MainApplication.getLoginDialog().isShowing());
    }

    @Test
    public void loginWithWrongPasswordOrNoNetworkKeepsTheDialog() {
        // A wrong password gives the authentication alert, stores no employee and keeps the dialog
        // open.
        loginWith("E001", "mala");
        assertEquals(string(R.string.authenticationError), latestAlertMessage());
        assertEquals("NotFound", CommonUtils.getUser());
        assertTrue(MainApplication.getLoginDialog().isShowing());

        // With no active network, accepting only needs idle(): the app alerts that a network is
        // required and starts no request.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        acceptLogin();
        idle();
        assertEquals(string(R.string.networkRequired), latestAlertMessage());
        assertEquals("NotFound", CommonUtils.getUser());
    }

    @Test
    public void tapOnAKnownReaderStoresTheReadingAndSendsIt() {
        launchAsEmployee();
        // A tap on a known reader stores one reading and sends it, so it is no longer pending.
        tap(ENTRANCE);
        List<Reading> stored = readings();
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).getReaderId());
        assertEquals("E001", stored.get(0).getUser());
        assertFalse(stored.get(0).isPending());
        // Two list items: the day header and the reading.
        assertEquals(2, ReadingFragment.listAdapter.getItemCount());
        // The server got the same employee, reader id and date string that were stored.
        assertEquals(List.of(new CompanyServer.StoredReading("E001", 1, stored.get(0).getDate())), server.getReadings());
        // the date is now, in CET
        assertTrue(Math.abs(CommonUtils.getDateTimeDiff(stored.get(0).getDate())) < 5);
    }

    @Test
    public void secondTapWithinAMinuteIsRefused() {
        launchAsEmployee();
        tap(ENTRANCE);
        // Both taps come within seconds; the second gives the toast and nothing new is stored or
        // sent.
        tap(ENTRANCE);
        assertEquals(string(R.string.error_lastReadingFixed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, readings().size());
        assertEquals(1, server.getReadings().size());
    }

    @Test
    public void unknownTagDownloadsTheReadersAndClocksIn() {
        launchAsEmployee();
        // STORE is unknown locally, so the reader list is downloaded (two readers are then stored)
        // and the reading uses reader 2.
        tap(STORE);
        assertEquals(2, new DatabaseHelper().getAllReaders().size());
        assertEquals(2, readings().get(0).getReaderId());
        assertFalse(readings().get(0).isPending());
        assertEquals(1, server.getReadings().size());
    }

    @Test
    public void tagThatNobodyKnowsGivesTheUnknownReaderAlert() {
        launchAsEmployee();
        // A tag in neither the local nor the downloaded reader list gives the alert and stores
        // nothing.
        tap("0BADCAFE");
        assertEquals(string(R.string.error_unknownReader), latestAlertMessage());
        assertTrue(readings().isEmpty());
    }

    @Test
    public void syncFromTheMenuSendsPendingReadingsAndNeedsNetwork() {
        launchAsEmployee();
        storeReading(1, "16-12-2026 08:00:00", true);
        storeReading(1, "16-12-2026 14:00:00", true);

        // The network is kept so it can be restored later in the test.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // Without a network the sync alerts and both readings stay pending.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        syncFromMenu();
        assertEquals(string(R.string.networkRequired), latestAlertMessage());
        assertTrue(readings().stream().allMatch(Reading::isPending));

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // Once the network is back, both pending readings are sent.
        syncFromMenu();
        assertTrue(readings().stream().noneMatch(Reading::isPending));
        assertEquals(2, server.getReadings().size());
    }

    @Test
    public void syncKeepsPendingReadingsAndTheNewestSentOnes() {
        launchAsEmployee();
        // 25 sent readings and one pending one; after the sync the 26 rows are cut down to the
        // history limit, and only the pending reading reaches the server.
        for (int i = 0; i < 25; i++)
            storeReading(1, "15-12-2026 08:00:00", false);
        storeReading(1, "16-12-2026 08:00:00", true);
        syncFromMenu();
        assertEquals(CommonSettings.getMaxHistorySize(), readings().size());
        assertEquals(1, server.getReadings().size());
    }

    @Test
    public void majorVersionMismatchOffersTheDownloadAndClearsSynchronized() throws Exception {
        // Major version 2 against the app's 1 makes the server answer MajorVersionMismatch.
        startServer("2.6");
        // The preference is set to true first, so the test can see the mismatch clear it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Synchronized", true).commit();
        launchAsEmployee();
        storeReading(1, "16-12-2026 08:00:00", true);
        syncFromMenu();
        assertEquals(string(R.string.majorVersionMismatchError), latestAlertMessage());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Synchronized", true));
        // The command is refused, so the reading stays pending.
        assertTrue(readings().get(0).isPending());

        // The alert's neutral button opens the app download link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(CommonSettings.getAppLink(), download.getDataString());
    }

    @Test
    public void minorVersionMismatchWarnsAndTheCommandCompletes() throws Exception {
        // Same major, other minor: the server adds a warning and still runs the command, so the
        // alert shows and the reading is sent.
        startServer("1.5");
        launchAsEmployee();
        storeReading(1, "16-12-2026 08:00:00", true);
        syncFromMenu();
        assertEquals(string(R.string.minorVersionMismatchError), latestAlertMessage());
        assertFalse(readings().get(0).isPending());
    }

    @Test
    public void serverDownGivesTheConnectionErrorAndBackClosesNeitherDialog() {
        // The server is stopped before launch, so the sync's connection fails.
        server.stop();
        launchAsEmployee();
        storeReading(1, "16-12-2026 08:00:00", true);
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        // Runs the fragment transactions now, so the progress fragment can be looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog progress = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress")).getDialog();
        // Back leaves the progress dialog open while the request runs.
        progress.onBackPressed();
        assertTrue(progress.isShowing());
        finishRequests();
        assertEquals(string(R.string.error_connection), latestAlertMessage());
        assertTrue(readings().get(0).isPending());
        // Back leaves the connection error alert open too.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anyOtherErrorShowsTheErrorDialog() {
        launchAsEmployee();
        // The answer is passed to onPostExecute directly, without a request; an error text that
        // isn't one of the codes tested above is shown as is, under the error title.
        activity.onPostExecute("{\"cmd\":\"sync\",\"error\":\"Base de datos no disponible\"}");
        idle();
        assertEquals("Base de datos no disponible", latestAlertMessage());
        assertEquals(string(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
