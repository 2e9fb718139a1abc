/*
 * Shows the app name and the installed version on the about screen; if the version lookup fails,
 * the text view keeps its layout text and the error is only logged.
 */
package in.co.ralnorel.amritacms.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.co.ralnorel.amritacms.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        try {
            // Flags 0 asks for basic package info only, which already includes versionName, for
            // this app's own package.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about)).setText(getString(R.string.app_name) + "\nVersion " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
