/*
 * Runs one of three HTTP POST commands off the main thread and hands the raw response text back to
 * the Context that created the task. doInBackground picks authenticate, sync or getReaders by
 * comparing its second argument with command strings from CommonSettings. Each one builds a
 * form-encoded body with cmd, version and a Gson-serialized User, and sync also adds pending
 * readings from the local database. All three share httpRequest, which sends the body with a Basic
 * Authorization header and returns the response text or null.
 */
package jalmelin.fichaje.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;

import jalmelin.fichaje.MainApplication;
import jalmelin.fichaje.R;
import jalmelin.fichaje.dao.User;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RequestTask extends AsyncTask<String, String, String> {

    final private OnDataSendToActivity dataSendToActivity;

    public RequestTask(Context context) {
        // The cast throws ClassCastException here if the Context does not implement
        // OnDataSendToActivity, so the task must be created from such a Context.
        dataSendToActivity = (OnDataSendToActivity) context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Expects uri[0] to be the endpoint URL and uri[1] the command; passing fewer than two
     * arguments throws when uri[1] is read.
     */
    @Override
    protected String doInBackground(String... uri) {

        //Authenticate by using App password
        if (uri[1].equals(CommonSettings.getAuthenticateCmd())) return authenticate(uri[0], uri[1]);

        //Sync by using local user
        if (uri[1].equals(CommonSettings.getSyncCmd())) return sync(uri[0], uri[1]);

        //Reader config by using local user
        if (uri[1].equals(CommonSettings.getGetReadersCmd())) return getReaders(uri[0], uri[1]);

        // An unrecognised command yields null, which onPostExecute still forwards to the listener.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread; the result is null after an unknown command, a 503 response or
        // any logged failure.
        dataSendToActivity.onPostExecute(result);
    }

    private String authenticate(String url, String cmd) {

        // The value "NotFound" means there is no stored local user. Then the app's ID and password
        // are sent with an empty token; otherwise the stored ID is sent with its MD5 token and an
        // empty password.
        String IDEmpleado = CommonUtils.getUser();
        String password = "";
        String token = "";

        if (!IDEmpleado.equals("NotFound")) {
            //Local user
            token = md5(IDEmpleado);
        } else {
            //App password
            IDEmpleado = MainApplication.getIDEmpleado();
            password = MainApplication.getPassword();
        }

        String user = new Gson().toJson(new User(IDEmpleado, password, token));

        Uri.Builder builder = new Uri.Builder()
            .appendQueryParameter("cmd", cmd)
            .appendQueryParameter("version", "1.6")
            .appendQueryParameter("user", user);
        String params = builder.build().getEncodedQuery();

        // Authentication uses the separate auth credentials for Basic auth, while sync and
        // getReaders use getUser and getPass.
        String userpass = CommonSettings.getAuthUser() + ":" + CommonSettings.getAuthPass();

        return httpRequest(url, params, userpass);

    }

    private String sync(String url, String cmd) {

        DatabaseHelper dbh = new DatabaseHelper();
        String readings = new Gson().toJson(dbh.getPendingReadings());
        // The pending readings are serialized and the database is closed before any network work
        // starts, so the database stays closed during the request.
        dbh.closeDB();

        String IDEmpleado = CommonUtils.getUser();
        String password = "";
        String token = "";

        if (!IDEmpleado.equals("NotFound")) {
            //Local user
            token = md5(IDEmpleado);
        } else {
            //App password
            IDEmpleado = MainApplication.getIDEmpleado();
            password = MainApplication.getPassword();
        }

        String user = new Gson().toJson(new User(IDEmpleado, password, token));

        Uri.Builder builder = new Uri.Builder()
            .appendQueryParameter("cmd", cmd)
            .appendQueryParameter("version", "1.6")
            .appendQueryParameter("user", user)
            .appendQueryParameter("readings", readings);
        // The encoded query is sent as the POST body, not as part of the URL, so a large readings
        // JSON is not limited by URL length.
        String params = builder.build().getEncodedQuery();

        String userpass = CommonSettings.getUser() + ":" + CommonSettings.getPass();

        return httpRequest(url, params, userpass);

    }

    private String getReaders(String url, String cmd) {

        String IDEmpleado = CommonUtils.getUser();
        String password = "";
        String token = "";

        if (!IDEmpleado.equals("NotFound")) {
            //Local user
            token = md5(IDEmpleado);
        } else {
            //App password
            IDEmpleado = MainApplication.getIDEmpleado();
            password = MainApplication.getPassword();
        }

        String user = new Gson().toJson(new User(IDEmpleado, password, token));

        Uri.Builder builder = new Uri.Builder()
            .appendQueryParameter("cmd", cmd)
            .appendQueryParameter("version", "1.6")
            .appendQueryParameter("user", user);
        String params = builder.build().getEncodedQuery();

        String userpass = CommonSettings.getUser() + ":" + CommonSettings.getPass();

        return httpRequest(url, params, userpass);

    }

    private String httpRequest(String url, String params, String userpass) {

        String responseString = null;

        try {

            // The UTF-8 byte count is used for fixed-length streaming, which sets Content-Length
            // and streams the body without buffering it.
            byte[] bytes = params.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(5000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(bytes.length);

            // NO_WRAP keeps the Base64 output on one line; a line break inside a header value
            // would corrupt the request.
            String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
            urlConnection.setRequestProperty("Authorization", basicAuth);

            OutputStream os = urlConnection.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();

            try {

                // For an error status code, getInputStream throws IOException, and the catch below
                // handles it.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                responseString = CommonUtils.getStringFromInputStream(in);

            } catch (IOException e) {

                //A 503 response returns null without logging; other errors are logged below
                if (urlConnection.getResponseCode() != 503) {
                    // Rethrown to the outer catch, where it is logged and responseString stays
                    // null.
                    throw e;
                }

            } finally {

                urlConnection.disconnect();

            }

        } catch (Exception e) {

            // This also catches a malformed URL, a timeout or a connection failure, and each one
            // is logged with a null result.
            CommonUtils.Log(e.getMessage());

        }

        return responseString;

    }

    //Compute MD5 hash of the input
    private String md5(String input) {

        // Starts as the input, so if MD5 is unavailable the input comes back unchanged after the
        // error is reported.
        StringBuilder result = new StringBuilder(input);

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            // Signum 1 reads the digest as positive. toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a gives "a..." and the loop pads it back to 32 hex characters.
            BigInteger bigInteger = new BigInteger(1, md.digest());
            result = new StringBuilder(bigInteger.toString(16));
            while (result.length() < 32) result.insert(0, "0");

        } catch (NoSuchAlgorithmException e) {

            CommonUtils.Log(e);
            // md5 runs inside doInBackground, so this listener call happens on the background
            // thread.
            dataSendToActivity.onError(MainApplication.getContext().getResources().getString(R.string.error_unexpected));

        }

        return result.toString();

    }

}
