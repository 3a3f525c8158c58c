/*
 * Callback pair: one method receives a result string, the other an error message.
 */
package jalmelin.fichaje.util;

public interface OnDataSendToActivity {

    void onPostExecute(String result);
    void onError(String errorMessage);
}
