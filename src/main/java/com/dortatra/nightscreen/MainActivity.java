/*
 * Main screen with a seek bar that shows the level of the translucent overlay drawn by
 * ScreenService, plus static helpers that other classes call to start, update or stop that service
 * and to check the two special permissions it needs. applyOpacityWithTimeout picks one of three
 * paths: level 0 stops a running service, a running service has its overlay changed in place, and
 * otherwise the service is started with the level and, for pro users, an auto-off time. The
 * permission requests chain: the overlay settings screen returns to onActivityResult, which then
 * opens the write-settings screen. The nested AdFragment shows a banner ad to users without pro,
 * and destroyService stops the service when it receives a broadcast.
 */
package com.dortatra.nightscreen;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dortatra.nightscreen.ui.settings.PrefActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * onActivityResult uses these codes to tell the two permission screens apart, so the two
     * values must differ.
     */
    public static int overlayRequestCode = 1001;
    public static int settingsRequestCode = 1002;
    public static String percentViewKey = "percent_view";

    /**
     * Maps between overlay opacity and seek-bar position. Normally the bar is reversed, so opacity
     * 30 shows as 70. With inverse set, the value passes through unchanged. Applying the mapping
     * twice returns the first value, so the same call converts in both directions.
     */
    public static int invertIfNeeded(int level, boolean inverse) {
        if (inverse) {
            return level;
        }
        return 100 - level;
    }

    public static void applyOpacity(Context context, int opacity) {
        applyOpacityWithTimeout(context, opacity, 0);
    }

    /**
     * timeout is an absolute wall-clock time in milliseconds, as built by
     * ScreenService.autoOffHoursToTimestamp, and 0 means none. It reaches the service only when
     * the service is newly started and the user is pro, so changing the level of a running service
     * keeps its earlier auto-off.
     */
    public static void applyOpacityWithTimeout(Context context, int opacity, long timeout) {
        if (opacity == 0) {
            // Level 0 means off: the service is stopped rather than drawn fully transparent, and
            // nothing happens if it is not running.
            if (ScreenService.isRunning()) {
                context.stopService(new Intent(context, ScreenService.class));
            }
        } else if (ScreenService.isRunning()) {
            // isRunning and getInstance read the same static field, which onDestroy clears. A
            // NullPointerException from a service torn down between the check and this call is
            // only logged, and the level change is dropped.
            try {
                ScreenService.getInstance().applyOverlayOpacity(opacity);
            } catch (NullPointerException e) {
                DebugLog.log(e.toString());
            }
        } else {
            Intent intent = new Intent(context, ScreenService.class);
            intent.putExtra("opacity", opacity);
            // Other users get no auto_disable extra, so the service reads 0 and sets no alarm.
            if (ProStatus.isPro(context)) {
                intent.putExtra("auto_disable", timeout);
            }
            context.startService(intent);
        }
    }

    public static boolean hasPermissions(Context context) {
        return canWriteSettings(context) && canDrawOverlays(context);
    }

    public static boolean canWriteSettings(Context context) {
        // Before Android M these permissions are granted at install time, so true is returned
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Returns 0 when the service is stopped, which matches the level at which applyOpacity stops
     * it.
     */
    public int getCurrentOpacity() {
        if (ScreenService.isRunning()) {
            return ScreenService.getOpacity();
        }
        return 0;
    }

    public void refreshSeekBar() {
        // The bar and the text show the same value, so the percentage follows the bar's
        // orientation. For example, opacity 30 without inverse shows 70 on both.
        int seekBarLevel = invertIfNeeded(getCurrentOpacity(), this.inverseSeekbar);
        this.seekBar.setProgress(seekBarLevel);
        this.percentView.setText(String.valueOf(seekBarLevel));
    }

    public void showPermissionDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.require_dialog_title).setMessage(R.string.require_dialog_message).setPositiveButton(R.string.require_dialog_ok, new PermissionDialogCallback(this)).setNegativeButton(R.string.require_dialog_no, null).setOnCancelListener(new PermissionDialogListener(this)).show();
    }

    public void requestOverlayPermission() {
        // Does nothing when the permission is already granted. The outcome comes back to
        // onActivityResult under overlayRequestCode.
        if (!canDrawOverlays(this)) {
            Toast.makeText(this, getResources().getString(R.string.require_overlay_access), Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), overlayRequestCode);
        }
    }

    public void requestWriteSettingsPermission() {
        if (!canWriteSettings(this)) {
            Toast.makeText(this, getResources().getString(R.string.require_settings_access), Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), settingsRequestCode);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored, and each branch checks the permission again. Once overlay access
        // is granted, the flow goes straight on to the write-settings request, so the granted
        // message appears only after both permissions are given.
        if (requestCode == overlayRequestCode) {
            if (!canDrawOverlays(this)) {
                Toast.makeText(this, getResources().getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
            } else {
                requestWriteSettingsPermission();
            }
        } else if (requestCode == settingsRequestCode) {
            if (!canWriteSettings(this)) {
                Toast.makeText(this, getResources().getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permissions_granted), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickExit(View v) {
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBtnSettings:
                startActivity(new Intent(this, PrefActivity.class));
                // This screen finishes after opening the next one. BuyProActivity starts it again
                // when back is pressed.
                finish();
                return;
            case R.id.imgBtnPro:
                startActivity(new Intent(this, BuyProActivity.class));
                finish();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read only here, so a change to this setting takes effect the next time the activity is
        // created. On a first launch this read also runs before onStart writes the XML defaults.
        this.inverseSeekbar = this.prefs.getBoolean("inverse_seekbar", false);
        // Read once at creation; the seek bar turns it into a deadline when it moves. 0 hours
        // means no auto-off.
        final int autoOffHours = this.prefs.getInt("auto_off", 0);
        this.percentView = findViewById(R.id.percent_view);
        this.showPercent = this.prefs.getBoolean(percentViewKey, false);
        // INVISIBLE rather than GONE keeps the text's space in the layout.
        if (this.showPercent) {
            this.percentView.setVisibility(View.VISIBLE);
        } else {
            this.percentView.setVisibility(View.INVISIBLE);
        }
        this.seekBar = findViewById(R.id.seekBar);
        this.seekBar.setOnSeekBarChangeListener(new OpacitySeekBarListener(this, autoOffHours));
        // Sets the bar from a filter that may already be running while this activity was gone.
        refreshSeekBar();
        if (ProStatus.isPro(this)) {
            findViewById(R.id.imgBtnPro).setVisibility(View.GONE);
        }
    }

    protected void onStart() {
        super.onStart();
        // With readAgain false, defaults are written only for keys that have no value yet, so user
        // choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_default, false);
        LaunchPrompts.registerLaunch(this);
        LaunchPrompts.showIfNeeded(this);
    }

    protected void onResume() {
        super.onResume();
    }

    SharedPreferences prefs;
    SeekBar seekBar;
    TextView percentView;
    boolean showPercent;
    boolean inverseSeekbar;
    boolean settingsEnabled;
    int dimLevel;

    /**
     * Loads a banner into the adView of fragment_ad unless the user is pro. In that case adView is
     * hidden and set to null, so the pause, resume and destroy callbacks skip it.
     */
    public static class AdFragment extends Fragment {
        private AdView adView;

        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // getView() is valid here because onCreateView has already returned the inflated
            // layout.
            this.adView = getView().findViewById(R.id.adView);
            if (ProStatus.isPro(getActivity())) {
                this.adView.setVisibility(View.GONE);
                this.adView = null;
                return;
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        public void onDestroy() {
            if (this.adView != null) {
                this.adView.destroy();
            }
            super.onDestroy();
        }

        public void onPause() {
            if (this.adView != null) {
                this.adView.pause();
            }
            super.onPause();
        }

        public void onResume() {
            super.onResume();
            if (this.adView != null) {
                this.adView.resume();
            }
        }
    }

    /**
     * Receives the PendingIntent broadcasts that ScreenService builds for the notification's stop
     * action and for the auto-off alarm. The service is stopped only if it is running.
     */
    public static class destroyService extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (ScreenService.isRunning()) {
                context.stopService(new Intent(context, ScreenService.class));
            }
        }
    }
}
