/*
 * Base activity for the app's screens. It ties the shared ThePlayer singleton to a per-screen
 * loading indicator and screen-on flag, and installs a process-wide crash handler once. It
 * forwards lifecycle events to IronSource, the player and GetOriginStorageManager. It also offers
 * helpers to swap fragments into R.id.container, look up views while applying cached typefaces,
 * and check or request storage and write-settings permissions on API 23 and above. The player
 * listener is registered in onCreate under the class's simple name and removed by that same key in
 * finish.
 */
package com.brinerex.sms_free;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.service.GetOriginStorageManager;
import com.ironsource.mediationsdk.IronSource;

public class BaseActivity extends AppCompatActivity {
    public static final String KEY_SEND_RING = "keysendring";
    /**
     * REQUEST_PERMISSION_ALL only selects both checks inside checkPermission and is not passed to
     * the system here; the other two codes are the ones that come back to
     * onRequestPermissionsResult and onActivityResult.
     */
    protected final int REQUEST_PERMISSION_ALL = 0;
    protected final int REQUEST_PERMISSION_READ_WRITE = 111;
    protected final int REQUEST_PERMISSION_WRITE_SETTING = 222;
    /**
     * Requested together as one runtime request; hasPermissions judges the group as granted
     * without MODIFY_AUDIO_SETTINGS.
     */
    protected final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listen event for waitProgressBar
        ThePlayer.getInstance().addPlayEventListener(
                getClass().getSimpleName(), new ThePlayer.OnPlayRingStateListener() {
                    @Override
                    public void onBeforePlay(Ringtone ringtone) {
                        // Only online ringtones show the spinner and hold the screen on. onPlay,
                        // onStop and onError hide the spinner for any ringtone, so hiding is
                        // harmless for local ones.
                        if (ringtone != null && ringtone.isOnline()) {
                            keepScreenOn();
                            showWaitProgressBar();
                        }
                    }

                    @Override
                    public void onPause(Ringtone ringtone) {

                    }

                    @Override
                    public void onPlay(Ringtone ringtone) {
                        hideWaitProgressBar();
                    }

                    @Override
                    public void onStop(Ringtone ringtone) {
                        // onStop is the only callback that releases the screen-on flag; onPause
                        // and onError leave it as it was.
                        clearScreenOn();
                        hideWaitProgressBar();
                    }

                    @Override
                    public void onError(Ringtone ringtone) {
                        hideWaitProgressBar();
                    }
                });

        //add error handler
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //avoid to set default 2 lần
        if (!(defaultHandler instanceof RingUncaughtExceptionHandler)) {
            // Wraps the previous default handler so it can still be reached. The instanceof check
            // above keeps each later activity's onCreate from nesting another wrapper.
            Thread.setDefaultUncaughtExceptionHandler(
                    new RingUncaughtExceptionHandler(defaultHandler)
            );
        }

        //Load from firebase config if possible
        Utils.loadFirebaseRemoteConfig(this);
    }

    /**
     * Filled lazily by getWaitProgressBar and stays null on layouts without R.id.progress_loading,
     * in which case showWaitProgressBar and hideWaitProgressBar do nothing.
     */
    protected View waitProgressBar = null;

    protected View getWaitProgressBar() {
        if (waitProgressBar == null) {
            waitProgressBar = findViewById(R.id.progress_loading);
        }
        return waitProgressBar;
    }

    public void showWaitProgressBar() {
        if (getWaitProgressBar() != null) {
            if (waitProgressBar.getVisibility() != View.VISIBLE) {
                waitProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideWaitProgressBar() {
        if (getWaitProgressBar() != null) {
            if (waitProgressBar.getVisibility() == View.VISIBLE) {
                waitProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * replace the current main fragment
     */
    public void startFragment(Class<? extends Fragment> fragmentClass, Bundle bundle) {
        try {

            // newInstance needs an accessible no-argument constructor; otherwise one of the
            // catches below logs the failure and no transaction is made.
            Fragment fragment = fragmentClass.newInstance();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }

            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.container, fragment);

            // Each replace is pushed under the fragment's canonical class name, so Back returns to
            // the previous fragment before leaving the activity.
            transaction.addToBackStack(
                    fragmentClass.getCanonicalName());

            // commit throws IllegalStateException if called after the activity state is saved; the
            // generic catch below logs it and nothing is shown.
            transaction.commit();

        } catch (java.lang.InstantiationException e) {
            Utils.LOG(e, "InstantiationException ");
        } catch (IllegalAccessException e) {
            Utils.LOG(e, "IllegalAccessException ");
        } catch (Exception e) {
            Utils.LOG(e, "Exception");
        }
    }

    protected <T extends View> T getViewById(int id, boolean hasClickListener) {

        T v = getViewById(id);
        // Requires the subclass to implement View.OnClickListener, otherwise this cast throws
        // ClassCastException.
        if (hasClickListener) v.setOnClickListener((View.OnClickListener) this);
        return v;
    }

    public <T extends View> T getViewById(int id) {
        try {
            View v = findViewById(id);
            if (v instanceof TextView) {
                setFont((TextView) v);
            }
            // The (T) cast is unchecked and erased, so a wrong view type surfaces as
            // ClassCastException at the caller, not in this catch.
            return (T) v;
        } catch (Exception ex) {
            return null;
        }
    }

    public <T extends View> T getViewById(View parentView, int childId) {
        try {
            View v = parentView.findViewById(childId);
            if (v instanceof TextView || v instanceof RadioButton) {
                setFont((TextView) v);
            }
            return (T) v;
        } catch (Exception ex) {
            return null;
        }
    }

    public void setFont(TextView tv) {
        // Ids in Utils.viewBoldIds get the bold face and every other TextView the regular one.
        // Each face is created from assets on first use and kept in a static Utils field, so later
        // activities reuse it.
        if (Utils.viewBoldIds.contains(tv.getId())) {
            if (Utils.boldTypeface == null) {
                Utils.boldTypeface = Typeface.createFromAsset(
                        getAssets(), "fonts/HelveticaNeue-CondensedBold.otf");
            }
            tv.setTypeface(Utils.boldTypeface);
        } else {
            if (Utils.typeface == null) {
                Utils.typeface = Typeface.createFromAsset(
                        getAssets(), "fonts/MyriadPro-BoldSemice.otf");
            }
            tv.setTypeface(Utils.typeface);
        }
    }

    protected boolean checkPermission() {
        return checkPermission(REQUEST_PERMISSION_ALL);
    }

    /**
     * Returns true only when everything selected by request_code is already held. Otherwise it
     * starts the requests and returns false, and the caller continues from the result callback.
     * Below API 23 it always returns true. Example: REQUEST_PERMISSION_WRITE_SETTING with canWrite
     * true returns true and requests nothing.
     */
    protected boolean checkPermission(int request_code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasNoPermission = false;

            if ((request_code == REQUEST_PERMISSION_ALL
                    || request_code == REQUEST_PERMISSION_READ_WRITE)
                    && !hasPermissions(this)) {
                //Có đủ permisssion thì sẽ làm luôn, không thì đi xin
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS,
                        REQUEST_PERMISSION_READ_WRITE
                );
                // The runtime request always uses REQUEST_PERMISSION_READ_WRITE, even when called
                // with REQUEST_PERMISSION_ALL.
                hasNoPermission = true;
            }

            // Write-settings cannot be granted through requestPermissions, so requestWriteSetting
            // opens the system settings page instead; canWrite itself needs API 23, which the
            // enclosing check guarantees.
            if ((request_code == REQUEST_PERMISSION_ALL
                    || request_code == REQUEST_PERMISSION_WRITE_SETTING)
                    && !Settings.System.canWrite(this)) {
                //Có đủ permisssion thì sẽ làm luôn, không thì đi xin
                requestWriteSetting();
                // With REQUEST_PERMISSION_ALL both the runtime dialog and the settings page can be
                // started in one call.
                hasNoPermission = true;
            }

            return !hasNoPermission;
        } else {
            return true;
        }
    }

    /**
     * Opens the confirm dialog instead of requesting anything directly.
     */
    protected boolean showPermissionConfirm() {
        // True on API 23+ when either write-settings or the storage group is missing. The confirm
        // dialog is then opened and the caller gets true so it can hold back its action.
        boolean needOver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (!Settings.System.canWrite(this) || !hasPermissions(this));
        if (needOver) {
            Intent intent = new Intent(this, DialogPermissionConfirm.class);
            startActivity(intent);
        }
        return needOver;
    }

    protected boolean hasPermissions(Context context) {
        // Below API 23, or with a null context, the group counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (String permission : PERMISSIONS) {
                //a missing MODIFY_AUDIO_SETTINGS permission is ignored
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED
                        && !permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected void requestWriteSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens this app's own write-settings page directly.
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTING);
        } catch (Exception e) {
            // Failures, such as no activity handling the intent, are only logged; the caller's
            // checkPermission still returns false.
            Utils.LOG(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //notify ironsource
        IronSource.onResume(this);
        // finish sets this back to false.
        getMainApplication().setActiveActivity(true);

        if (ThePlayer.getInstance().isPlaying()) {
            ThePlayer.getInstance().pauseResume();
        }

        //resume delete or download online file process
        GetOriginStorageManager.getInstance().resumeProcess();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
        //Pause player
        ThePlayer.getInstance().pause();

        //pause delete or download online file process
        GetOriginStorageManager.getInstance().pauseProcess();
    }

    /**
     * Override finish to destroy the player object of current activity
     */
    @Override
    public void finish() {
        // Resets the shared player and drops this class's listener, so player callbacks stop
        // reaching this activity's views.
        ThePlayer.getInstance().reset();
        ThePlayer.getInstance().removePlayEventListener(getClass().getSimpleName());
        getMainApplication().setActiveActivity(false);
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //do nothing
        return true;
    }

    public MainApplication getMainApplication() {
        MainApplication app = null;
        try {
            // If the cast fails, falls back to the static MainApplication instance.
            app = (MainApplication) super.getApplication();
        } catch (Exception ex) {
            Utils.LOG(ex);
            app = MainApplication.getInstance();
        }
        return app;
    }


    public void keepScreenOn() {
        // Both this and clearScreenOn do nothing when the keep-screen-on preference is off.
        if (RingPreferences.getInstance().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void clearScreenOn() {
        if (RingPreferences.getInstance().isKeepScreenOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onBackPressed() {
        //Stop player when press back button
        ThePlayer.getInstance().reset();
        super.onBackPressed();
    }

    public int getColorFromRes(int id) {
        // The two-argument getColor resolves the color against the current theme and exists from
        // API 23; the one-argument form serves older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(id, getTheme());
        }
        return getResources().getColor(id);

    }
}
