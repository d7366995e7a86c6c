/*
 * Robolectric tests that drive MainActivity and the activities it starts: the more-apps grid, the
 * ringtone request form, the back-press rater popup and exit dialog, drawer items, the ringtone
 * reset with its permission confirm, and the offline dialog. Each test triggers a view or menu
 * item, then checks the next started intent, the latest toast or dialog, stored preferences, or
 * the stub server's record of requests. Sent text gets System.nanoTime() added so contains finds
 * only this test's line.
 */
package com.brinerex.sms_free;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.sms_free.fragment.MoreAppFragment;
import com.brinerex.sms_free.model.App;
import com.brinerex.sms_free.request.DownloadImageTask;
import com.brinerex.sms_free.request.LoadImageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** More apps, ringtone request, exit and rating, drawer menu, no network. */
public class MoreRequestExitMenuTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its views and fragments
     * exist on return.
     */
    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the stub server's record of requests received so far; callers search it for the
     * request line they expect.
     */
    private static String recorded() throws Exception {
        return stubGet("http://stub.example/stub/recorded");
    }

    /**
     * Calls the selection handler directly with the menu item, so the drawer never has to open.
     */
    private void selectMenu(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    /**
     * Pops the next started activity intent and fails if there is none or it targets another
     * class.
     */
    private Intent nextStarted(String className) {
        Intent intent = nextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(className, intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Native graphics mode lets downloaded icon bytes decode into a real BitmapDrawable, which the
     * wait below checks for.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moreAppsShowsTheServersAppsWithCachedIconsAndReportsATap() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.moreapp_action).performClick();
        assertEquals(2, main.getViewPagerMain().getCurrentItem());
        MoreAppFragment more = fragment(main, MoreAppFragment.class);
        GridView grid = more.getView().findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 3);
        assertEquals("Wallpapers Free", ((App) grid.getAdapter().getItem(0)).getName());

        // A cell built with no convertView starts its own icon load, so the wait covers both the
        // cached file 11.png and the drawable landing in the view.
        View cell = grid.getAdapter().getView(0, null, grid);
        await(() -> DownloadImageTask.fileImage(app, "11.png").exists()
                && ((ImageView) cell.findViewById(R.id.icon_more_app)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals("Wallpapers Free", ((TextView) cell.findViewById(R.id.title_more_app)).getText().toString());

        cell.findViewById(R.id.icon_more_app).performClick();
        // A tap opens the app's store page and reports the click; the record must name advert id
        // 11.
        Intent store = nextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.brinerex.wallpapers"), store.getData());
        await(() -> recorded().contains("clickadvertis {advid=11"));

        // An answer that is no image is not cached.
        DownloadImageTask notImage = DownloadImageTask.newDownloadImageTask(LoadImageInfo.newLoadImageInfo(main, new ImageView(main)));
        // The URL serves text rather than an image; the test expects no cache file for it.
        notImage.execute("http://storage-a.example/ringstorage/check.txt");
        await(() -> notImage.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(DownloadImageTask.fileImage(app, "check.txt").exists());
    }

    @Test
    public void aRequestSendsItsFieldsAndClearsNameAndSinger() throws Exception {
        MainActivity main = startMain();
        selectMenu(main, R.id.request_ringtone);
        Intent intent = nextStarted(RequestRingtoneActivity.class.getName());
        // The add-request button on the main page starts the same activity; the drawer's intent is
        // the one used to build it below.
        main.findViewById(R.id.layout_add_request).performClick();
        nextStarted(RequestRingtoneActivity.class.getName());

        RequestRingtoneActivity request = Robolectric.buildActivity(RequestRingtoneActivity.class, intent).setup().get();
        EditText name = request.findViewById(R.id.edt_name);
        EditText singer = request.findViewById(R.id.edt_siger);
        EditText mail = request.findViewById(R.id.edt_mail);
        request.findViewById(R.id.radioButton_update).performClick();
        singer.setText("The Band");
        mail.setText("fan@example.com");
        request.clickSubmit(null);
        // Checks run in order: an empty name is reported before the bad email below.
        assertEquals("Please enter the ringtone name", ShadowToast.getTextOfLatestToast());
        String title = "Summer Song " + System.nanoTime();
        name.setText(title);
        mail.setText("not-an-email");
        request.clickSubmit(null);
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        // Lets pending work finish, so the record would hold the title if either failed submit had
        // sent it.
        settle();
        assertFalse(recorded().contains(title));

        mail.setText("fan@example.com");
        request.clickSubmit(null);
        await(() -> "Request sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
        // After success the name and singer fields are emptied while the email stays for the next
        // request.
        assertEquals("", name.getText().toString());
        assertEquals("", singer.getText().toString());
        assertEquals("fan@example.com", mail.getText().toString());
        String line = recorded().lines().filter(l -> l.contains(title)).findFirst().orElse("");
        // The recorded line lists appid and email first and type last; the token value varies and
        // is not checked.
        assertTrue(line, line.startsWith("requirering {appid=smsringtonefreev10, email=fan@example.com,"));
        assertTrue(line, line.contains("singer=The Band, title=" + title + ", token="));
        assertTrue(line, line.endsWith("type=update}"));
    }

    @Test
    public void onTheFirstOpenBackShowsTheRaterPopupWithTheApps() throws Exception {
        // With FirstOpen not yet stored, a back press shows the rater popup instead of starting
        // the exit dialog activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The player's handler thread is read before exit so the test can check it stops once the
        // activity finishes.
        HandlerThread playerThread = ReflectionHelpers.getField(ThePlayer.getInstance(), "handlerThread");
        main.onBackPressed();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The popup lists three apps, with Alarm Clock at position 1, and isShowRater is false
        // while it is up.
        assertEquals(3, popup.getListView().getAdapter().getCount());
        assertEquals("Alarm Clock", popup.getListView().getAdapter().getItem(1));
        assertEquals(false, getStatic(MainActivity.class, "isShowRater"));

        // Closing it otherwise sends CLOSE_WAIT, so the next back asks again.
        popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // advance(10) runs work the click posted before the flag is read; the negative button sets
        // isShowRater back to true and leaves the activity open.
        advance(10);
        assertEquals(true, getStatic(MainActivity.class, "isShowRater"));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // Waits for a new dialog, not the first one, since the earlier popup stays the latest
        // until a second is shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != popup && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        // The positive button finishes the activity and stores FirstOpen as false, so later back
        // presses take the exit dialog path.
        assertTrue(main.isFinishing());
        assertFalse(RingPreferences.getInstance().getBoolean("FirstOpen", true));
        playerThread.join(5000);
        assertFalse(playerThread.isAlive());
    }

    @Test
    public void laterBackAsksThroughTheExitDialogWhoseButtonsRateCloseOrSendFeedback() throws Exception {
        RingPreferences.getInstance().putBoolean("FirstOpen", false);
        MainActivity main = startMain();
        main.onBackPressed();
        Intent exit = nextStarted(DialogExitActivity.class.getName());

        // Each button path gets its own instance built from the same intent, since each tested
        // button finishes or changes the dialog.
        DialogExitActivity yes = Robolectric.buildActivity(DialogExitActivity.class, exit).setup().get();
        yes.findViewById(R.id.btn_rate_yes).performClick();
        assertEquals(Uri.parse("market://details?id=com.brinerex.sms_free"), nextStartedActivity().getData());
        assertTrue(yes.isFinishing());
        assertTrue(RingPreferences.getInstance().getBoolean("dontshowagain"));

        DialogExitActivity cancel = Robolectric.buildActivity(DialogExitActivity.class, exit).setup().get();
        // No swaps the rate button for the feedback form and keeps the dialog open; cancel then
        // finishes it.
        cancel.findViewById(R.id.btn_rate_no).performClick();
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.feedbackForm).getVisibility());
        assertEquals(View.GONE, cancel.findViewById(R.id.btn_rate_yes).getVisibility());
        assertFalse(cancel.isFinishing());
        cancel.findViewById(R.id.btn_rate_cancel).performClick();
        assertTrue(cancel.isFinishing());

        DialogExitActivity send = Robolectric.buildActivity(DialogExitActivity.class, exit).setup().get();
        send.findViewById(R.id.btn_rate_no).performClick();
        String feedback = "More rock please " + System.nanoTime();
        ((EditText) send.findViewById(R.id.feedbackForm)).setText(feedback);
        // Send finishes at once; the feedback reaches the record later, so it is awaited with
        // content right after appid.
        send.findViewById(R.id.btn_rate_send).performClick();
        assertTrue(send.isFinishing());
        await(() -> recorded().contains("feedback {appid=smsringtonefreev10, content=" + feedback + ","));
    }

    @Test
    public void drawerOpensPolicyVoteAndMail() throws Exception {
        MainActivity main = startMain();
        // Privacy policy opens a web page, vote opens the store page and sets dontshowagain, and
        // email opens a chooser wrapping a mail intent to one address.
        selectMenu(main, R.id.privacy_policy);
        assertEquals(Uri.parse("https://policy.example/privacy/"), nextStartedActivity().getData());

        selectMenu(main, R.id.vote_app);
        assertEquals(Uri.parse("market://details?id=com.brinerex.sms_free"), nextStartedActivity().getData());
        assertTrue(RingPreferences.getInstance().getBoolean("dontshowagain"));

        selectMenu(main, R.id.email);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@brinerex.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void resetAsksThenSetsTheDefaultsSavedAtFirstOpenBackAfterThePermissionConfirm() throws Exception {
        // The system ringtone is set before start so first open saves it as defaultRingtoneURI;
        // changing it afterwards to id 9 makes the reset's effect visible.
        Uri first = Uri.parse("content://media/internal/audio/media/7");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, first.toString());
        MainActivity main = startMain();
        assertEquals(first.toString(), RingPreferences.getInstance().getString("defaultRingtoneURI"));
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/9");

        selectMenu(main, R.id.reset_ringtone);
        Intent confirm = nextStarted(DialogConfirmResetRingtone.class.getName());
        Robolectric.buildActivity(DialogConfirmResetRingtone.class, confirm).setup().get().findViewById(R.id.btn_yes).performClick();
        advance(10);
        // Storage is not granted yet: the permission confirm comes first.
        Intent permission = nextStarted(DialogPermissionConfirm.class.getName());
        Robolectric.buildActivity(DialogPermissionConfirm.class, permission).setup().get().findViewById(R.id.btn_yes).performClick();
        advance(10);
        // Yes on the permission confirm asks the system for permissions with request code 111.
        assertEquals(111, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // Robolectric does not answer the request itself, so the grant is applied to the shadow
        // app and the result is passed to the activity by hand.
        main.onRequestPermissionsResult(111, main.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        advance(10);
        assertEquals("Ringtones reset", ShadowToast.getTextOfLatestToast());
        // The reset puts back the URI saved at first open, not the current one.
        assertEquals(first.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void offlineLoadsShowTheInternetDialogFiveTimesThenToasts() throws Exception {
        MainActivity main = startMain();
        // Drains intents started during setup so each nextStarted below sees only what the offline
        // taps start.
        while (nextStartedActivity() != null) {
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The first five offline loads each start DialogRequireInternet; the sixth starts nothing
        // and shows a toast.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.home_action).performClick();
            advance(10);
            nextStarted(DialogRequireInternet.class.getName());
        }
        main.findViewById(R.id.home_action).performClick();
        advance(10);
        assertNull(nextStartedActivity());
        assertEquals("No internet connection. Turn on a network?", ShadowToast.getTextOfLatestToast());

        DialogRequireInternet dialog = Robolectric.buildActivity(DialogRequireInternet.class).setup().get();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());
    }
}
