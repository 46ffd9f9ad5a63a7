/*
 * Shows only the static activity_permission layout, a text that MainActivityTest checks against
 * permission_text, and has no other behaviour.
 */
package ro.brivono.track;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by MainActivity when a permission request is denied or cancelled: tells the user that
 * tracking needs these permissions and where to allow them.
 */
public class PermissionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
    }
}
