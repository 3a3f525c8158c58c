package jalmelin.fichaje;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import jalmelin.fichaje.dao.Reader;
import jalmelin.fichaje.dao.Reading;
import jalmelin.fichaje.util.AlertDialogFragment;
import jalmelin.fichaje.util.CommonSettings;
import jalmelin.fichaje.util.CommonUtils;
import jalmelin.fichaje.util.DatabaseHelper;
import jalmelin.fichaje.util.GSonData;
import jalmelin.fichaje.util.OnDataSendToActivity;
import jalmelin.fichaje.util.RequestTask;

import java.util.List;

/**
 * Main Activity.
 * Registers an NFC tag reading and forces the synchronization of not synchronized readings.
 * Shows readings in a RecyclerView and allows user to identify and to logout.
 *
 */
public class MainActivity extends AppCompatActivity
	implements	OnDataSendToActivity,
			ReadingFragment.OnListFragmentInteractionListener
{
	// For NFC reading events
	private PendingIntent pendingIntent;
	private IntentFilter[] tagFilters;
	private NfcAdapter nfcAdapter;

	/**
	 * Tag intent held back while the reader list is downloaded. It is static, so it outlives this
	 * activity instance. finishReading clears it.
	 */
	private static Intent readingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// If no user is found show a dialog to let user to enter its credentials
		boolean loginRequired = CommonUtils.getUser().equals("NotFound");
		// "NotFound" is compared as the no-user value. Reading stays disabled until a login
		// succeeds.
		MainApplication.setEnabled(!loginRequired);
		if (loginRequired)
			showLoginDialog();

		// NFC init
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			// Device doesn't support NFC -> exit
			Toast.makeText(this, R.string.error_nfc_unsupported, Toast.LENGTH_LONG).show();
			// finish() only schedules closing, so the rest of onCreate still runs.
			finish();
		}
		// The tag that launched the activity is handled here. This does not need pendingIntent,
		// which is built afterwards.
		if (isAutomaticDateAndTime()) {
			// Handle the tag reading that may have launched the activity
			readFromIntent(getIntent());
		} else
			// Exit if automaticDateAndTime is disabled
			finish();

		// With FLAG_ACTIVITY_SINGLE_TOP, later tag taps reach this instance through onNewIntent
		// instead of starting a new activity.
		pendingIntent = PendingIntent.getActivity(
			this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
		);
		// Only ACTION_TAG_DISCOVERED in the default category is sent here while in the foreground.
		IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
		tagFilters = new IntentFilter[] { tagDetected };
	}

	@Override
	public void onPause(){
		super.onPause();
		// Android allows foreground dispatch only while the activity is resumed, so it is turned
		// off here and back on in onResume.
		disableForegroundDispatch();
		dismissProgressDialog();
	}

	@Override
	public void onResume(){
		super.onResume();
		enableForegroundDispatch();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Keeps getIntent() in step with the latest tag intent.
		setIntent(intent);
		readFromIntent(intent);
	}

	/** Enable reading only when activity is on focus */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, for example behind a dialog, disables reading. With no user, reading stays
		// disabled whatever the focus.
		if (CommonUtils.getUser().equals("NotFound")) {
			// A Login dialog is required
			MainApplication.setEnabled(false);
		}
		else {
			MainApplication.setEnabled(hasFocus);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.action_sync:
				// Force synchronization
				synchronize();
				return true;
			case R.id.action_logout:
				// Logout user and force a refresh of activity
				logout();
				return true;
			case R.id.action_about:
				// Show about page
				about();
				return true;
			case R.id.action_help:
				// Show help page
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonSettings.getHelpLink()));
				startActivity(browserIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** Process a pending reading (due to required authentication and synchronization of readers) */
	private void finishReading() {
		// Finish a pending reading. handleFirst must be reset to false to prevent loops.
		readFromIntent(readingIntent, false);
		// Cleared after the retry, so a later reader download does not replay the same tag.
		readingIntent = null;
	}

	/**
	 * Shows a Login dialog
	 */
	private void showLoginDialog()
	{
		// Creating an AlertDialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Caption
		builder.setTitle(R.string.loginDialogTitle);

		// Can't cancel this dialog
		builder.setCancelable(false);

		LinearLayout layout = new LinearLayout(MainApplication.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		parms.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
		parms.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);

		// Create field for ID Empleado
		final EditText IDEmpleadoText = new EditText(this);
		IDEmpleadoText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		IDEmpleadoText.setHint(R.string.IDEmpleado);
		IDEmpleadoText.setLayoutParams(parms);

		// ID Empleado can only be typed in upper case
		InputFilter[] editFilters = IDEmpleadoText.getFilters();
		// AllCaps is appended to the existing filters rather than replacing them. The text is also
		// upper-cased again when it is read.
		InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
		System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
		newFilters[editFilters.length] = new InputFilter.AllCaps();
		IDEmpleadoText.setFilters(newFilters);

		layout.addView(IDEmpleadoText);

		// Create field for password
		final EditText PasswordText = new EditText(this);
		PasswordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		PasswordText.setHint(R.string.Password);
		PasswordText.setLayoutParams(parms);

		layout.addView(PasswordText);
		builder.setView(layout);

		// The listener is null here and attached in onShow. A click therefore does not
		// auto-dismiss the dialog, which closes only after a successful authentication.
		builder.setPositiveButton(R.string.buttonDialogAccept, null);

		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Stored so onPostAuthenticate can dismiss the dialog.
				MainApplication.setLoginDialog((AlertDialog) dialog);
				final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Check for network access
						if (CommonUtils.isNetworkEnabled()) {
							MainApplication.setIDEmpleado(IDEmpleadoText.getText().toString().toUpperCase());
							MainApplication.setPassword(PasswordText.getText().toString());
							MainActivity.this.request(CommonSettings.getAuthUrl(), CommonSettings.getAuthenticateCmd());
						} else
							MainActivity.this.showAlertDialog(MainActivity.this.getResources().getString(R.string.networkRequired));
					}
				});
			}
		});

		alertDialog.show();
	}

	/** Makes a sync request */
	private void synchronize()
	{
		// Load readings
		ReadingFragment.listAdapter.loadReadings();

		// Check for network access
		if (CommonUtils.isNetworkEnabled()) {
			request(CommonSettings.getUrl(), CommonSettings.getSyncCmd());
		} else {
			showAlertDialog(getResources().getString(R.string.networkRequired));
			// On the network path, onPostExecute releases the permit instead.
			MainApplication.releaseSemaphore();
		}
	}

	/** Downloads an updated reader list */
	private void getReaders() {
		if (CommonUtils.isNetworkEnabled()) {
			request(CommonSettings.getUrl(), CommonSettings.getGetReadersCmd());
		} else
			showAlertDialog(getResources().getString(R.string.networkRequired));
	}

	/**
	 * Shows a warning dialog to be sure logout action is desired. If it's confirmed remove all
	 * user data and refresh activity.
	 */
	private void logout()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.logoutDialogTitle)
			.setMessage(R.string.logoutDialogContent)
			.setPositiveButton(R.string.buttonDialogAccept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// recreate() runs onCreate again, which repeats the user check.
					CommonUtils.clearUser();
					CommonUtils.clearDB();
					MainActivity.this.recreate();
				}
			})
			.setNegativeButton(R.string.buttonDialogCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	/** Shows about activity */
	private void about()
	{
		// Create and start activity
		Intent myIntent = new Intent(MainActivity.this, AboutActivity.class);
		startActivity(myIntent);
	}

	/** Shows error message if automaticDateAndTime is disabled */
	private boolean isAutomaticDateAndTime()
	{
		if (!CommonUtils.isAutomaticDateAndTime(this)) {
			// Do not continue if automaticDateAndTime is disabled
			Toast.makeText(this, R.string.error_automaticDateAndTimeDisabled, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Registers a new reading.
	 *
	 * @param handleFirst If not set will be processed even when reading is disabled (used for pending readings)
	 */
	private void readFromIntent(Intent intent, final boolean handleFirst)
	{
		// Checks automaticDateAndTime and Login requirements are fulfilled
		if (isAutomaticDateAndTime() && (MainApplication.isEnabled() || !handleFirst)) {

			String action = intent.getAction();
			// Other actions are ignored, including the launcher intent and the blank intent set
			// below.
			if (	NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
				NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
				NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

				// Get the mac address of the NFC tag
				String tagID = ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));

				DatabaseHelper dbh = new DatabaseHelper();

				// Seek for the NFC in all registered readers
				List<Reader> readers = dbh.getAllReaders();
				Reader reader = null;
				// The tag ID is compared as an upper-case hex string against getMac(). The match
				// must be exact, and the first match wins.
				for (int i = 0; i < readers.size(); i++) {
					if (readers.get(i).getMac().equals(tagID)) {
						reader = readers.get(i);
						break;
					}
				}
				if (reader != null) {
					// This permit is released on the too-soon branch below, or through
					// synchronize: directly when there is no network, otherwise in onPostExecute.
					MainApplication.acquireSemaphore();
					// 61 is just above the limit of 60 checked below, so the first reading is
					// always accepted.
					int diff = 61; // default to process every reading if no readings are found
					// Check against possible fast duplicated readings
					Reading lastReading = dbh.getLastReading();
					if (lastReading != null)
						diff = CommonUtils.getDateTimeDiff(lastReading.getDate());
					// Do not process more than one reading every minute
					if (diff > 60) {
						String date = CommonUtils.getDateTime();
						String user = CommonUtils.getUser();

						Reading reading = new Reading(user, reader.getId(), date, true);
						dbh.createReading(reading);

						// Add new reading to list view adapter
						ReadingFragment.listAdapter.addReading(reading);
						// Sync to server
						synchronize();
					} else {
						Toast.makeText(this, R.string.error_lastReadingFixed, Toast.LENGTH_LONG).show();
						MainApplication.releaseSemaphore();
					}
				} else if (handleFirst) {
					// No known or registered tag so request a reader list update from server to
					// see if the tag is a new one.
					readingIntent = intent;
					// The retry from onPostGetReaders passes handleFirst false. An unknown tag
					// therefore triggers at most one reader download and then the unknown-reader
					// alert.
					getReaders();
				} else
					showAlertDialog(getResources().getString(R.string.error_unknownReader));

				// Replaces the handled intent so a later getIntent() does not process the same tag
				// again.
				setIntent(new Intent());
				dbh.closeDB();
			}
		}
	}

	/** First call to readFromIntent */
	private void readFromIntent(Intent intent)
	{
		readFromIntent(intent, true);
	}

	/**
	 * Gets a hexdecimal string from a byte array.
	 *
	 * @param inarray The byte array
	 * @return The hexadecimal representation
	 */
	private String ByteArrayToHexString(byte [] inarray) {
		// Emits two upper-case hex digits per byte with no separators. For example, bytes {0x04,
		// (byte)0xA1} give "04A1". The & 0xff turns byte -95 into 161 before it is split. An empty
		// array gives "", and a null array throws NullPointerException.
		int i, j, in;
		String [] hex = { "0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F" };
		String out= "";

		for(j = 0; j < inarray.length ; ++j) {
			in = inarray[j] & 0xff;
			i = (in >> 4) & 0x0f;
			out += hex[i];
			i = in & 0x0f;
			out += hex[i];
		}
		return out;
	}

	private void enableForegroundDispatch() {
		// A null techLists value means only tagFilters decide which tags are dispatched.
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, tagFilters, null);
	}

	private void disableForegroundDispatch() {
		nfcAdapter.disableForegroundDispatch(this);
	}

	/* Required by the listener interface; nothing to do here */
	@Override
	public void onListFragmentInteraction(Reading item) {}

	@Override
	public void onError(String result)
	{
		showAlertDialog(result);
	}

	@Override
	public void onPostExecute(String result)
	{
		// Closed before the answer is handled, which may start a new request with its own
		// progress dialog (a reading retried after a reader download).
		dismissProgressDialog();
		// Any exception while parsing or handling the answer becomes the generic error. The
		// permit is still released below.
		try {
			GSonData gsondata = new Gson().fromJson(result, GSonData.class);
			// Gson returns null for a null or empty body, so a missing answer lands here.
			if (gsondata == null) {
				// Error decoding JSON answer -> possible "Connection Error"
				showAlertDialog(getResources().getString(R.string.error_connection));
			} else if (gsondata.getError() != null) {
				// Some error accessing the server
				if (gsondata.getError().equals(CommonSettings.getMajorVersionMismatchCmd())) {
					// Update SharedPreferences
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					// A major version mismatch clears the Synchronized flag.
					editor.putBoolean("Synchronized", false);
					editor.commit();
					showAlertDialogLinkable(getResources().getString(R.string.majorVersionMismatchError), CommonSettings.getAppLink());
				}
				else if (gsondata.getError().equals(CommonSettings.getUnauthorizedCmd()))
					showAlertDialog(getResources().getString(R.string.authenticationError));
				else
					onError(gsondata);
			} else {
				// No error detected
				if (gsondata.getWarning() != null)
					// Handle possible warnings
					if (gsondata.getWarning().equals(CommonSettings.getMinorVersionMismatchCmd()))
						showAlertDialogLinkable(getResources().getString(R.string.minorVersionMismatchError), CommonSettings.getAppLink());

				// An unrecognised cmd is ignored apart from the cleanup below.
				if (gsondata.getCmd().equals(CommonSettings.getAuthenticateCmd()))
					onPostAuthenticate(gsondata);
				else if (gsondata.getCmd().equals(CommonSettings.getSyncCmd()))
					onPostSync(gsondata);
				else if (gsondata.getCmd().equals(CommonSettings.getGetReadersCmd()))
					onPostGetReaders(gsondata);
			}
		} catch (Exception e) {
			CommonUtils.Log(e);
			// Unexpected error
			showError(getResources().getString(R.string.error_unexpected));
		}
		// This also runs for authentication and reader answers, which never took a permit.
		// releaseSemaphore never raises the count above one.
		MainApplication.releaseSemaphore();
	}

	/** Handles authentication answer */
	private void onPostAuthenticate(GSonData gsondata)
	{
		// Update SharedPreferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("Synchronized", true);
		editor.commit();

		CommonUtils.setUser(MainApplication.getIDEmpleado());

		showAlertDialog(getResources().getString(R.string.syncSuccess));

		if (MainApplication.getLoginDialog() != null)
			MainApplication.getLoginDialog().dismiss();
	}

	/** Handles synchronization answer */
	private void onPostSync(GSonData gsondata)
	{
		DatabaseHelper dbh = new DatabaseHelper();
		List<Reading> readings = dbh.getPendingReadings();
		// Every pending reading is marked as sent once a sync answer arrives without an error. The
		// answer body is not inspected.
		for (int i = 0; i < readings.size(); i++) {
			Reading reading = readings.get(i);
			reading.setPending(false);
			dbh.updateReading(reading);
		}

		// Remove old readings
		dbh.clearOldReadings();

		dbh.closeDB();

		// Refresh readings list
		ReadingFragment.listAdapter.loadReadings();
	}

	/** Handles readers list answer */
	private void onPostGetReaders(GSonData gsondata)
	{
		DatabaseHelper dbh = new DatabaseHelper();
		List<Reader> readers = gsondata.getReaders();
		// The stored readers are replaced only when the answer carries a list. The pending reading
		// is retried in either case.
		if (readers != null) {
			dbh.clearReaders();
			for (int i = 0; i < readers.size(); i++) {
				Reader reader = readers.get(i);
				dbh.createReader(reader);
			}
		}
		dbh.closeDB();

		// If current reading was pending complete it. Due to readers list update it might now
		// have all the needed info to be properly processed.
		finishReading();
	}

	private void request(String url, String cmd)
	{
		// Dismissed in onPostExecute and in onPause.
		showProgressDialog();

		// Launch request task with context to callback.
		new RequestTask(this).execute(url, cmd);
	}

	private void onError(GSonData gsondata)
	{
		showError(gsondata.getError());
	}

	private void showError(String message)
	{
		DialogFragment newFragment = AlertDialogFragment.newErrorDialog(message);
		newFragment.show(getSupportFragmentManager(), "error");
	}

	private void showAlertDialog(String message)
	{
		DialogFragment newFragment = AlertDialogFragment.newAlertDialog(message);
		newFragment.show(getSupportFragmentManager(), "alert");
	}

	private void showAlertDialogLinkable(String message, String link)
	{
		DialogFragment newFragment = AlertDialogFragment.newLinkDialog(message, link);
		newFragment.show(getSupportFragmentManager(), "link");
	}

	private void showProgressDialog()
	{
		DialogFragment newFragment = AlertDialogFragment.newProgressDialog();
		newFragment.show(getSupportFragmentManager(), "progress");
	}

	private void dismissProgressDialog()
	{
		AlertDialogFragment.dismissProgressDialog();
	}
}
