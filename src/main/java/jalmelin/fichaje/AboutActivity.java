/*
 * Looks up the installed package's versionName and puts the app name and that version into the
 * about text; if the lookup fails, the failure is logged and the version is shown empty.
 */
package jalmelin.fichaje;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import jalmelin.fichaje.util.CommonUtils;

/** Shows the app's name and version */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String version = "";
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils.Log(e);
        }
        TextView aboutText = findViewById(R.id.aboutText);
        aboutText.setText(getString(R.string.aboutText, getString(R.string.app_name), version));
    }
}
