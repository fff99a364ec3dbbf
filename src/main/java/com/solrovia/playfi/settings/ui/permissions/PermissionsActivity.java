package com.solrovia.playfi.settings.ui.permissions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.polk.playfi.R;
import com.solrovia.playfi.ActivityLauncher;
import com.solrovia.playfi.MainMenuActivity;

/**
 * Android 6 and later: asks the user to let the app change system settings (needed to put a new
 * speaker on the network). It explains why and opens the system's write-settings page. Coming
 * back, it goes on with the main menu's startup (result 679) unless started with
 * extra_add_flag_to_back false, which just returns to the screen that opened it.
 */
public class PermissionsActivity extends AppCompatActivity {
    private static final int WRITE_SETTINGS_REQUEST = 1;

    private boolean addFlagToBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFlagToBack = getIntent().getBooleanExtra("com.solrovia.playfi.settings.ui.permissions.extra_add_flag_to_back", true);

        TextView explanation = new TextView(this);
        explanation.setText(R.string.Runtime_Permission_Setup_Requirement);
        setContentView(explanation);

        if (savedInstanceState == null) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            leave();
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    private void leave() {
        if (addFlagToBack) {
            Bundle extras = new Bundle();
            extras.putInt("com.solrovia.playfi.ActivityResultValue", 679);
            ActivityLauncher.startActivityWithTransition(this, MainMenuActivity.class, ActivityLauncher.TransitionType.NO_ANIMATION, extras);
        }
        finish();
    }
}
