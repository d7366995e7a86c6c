/*
 * Hosts the app's main screen: a navigation drawer, a toolbar, an autocomplete search box, a
 * footer of list-type buttons and a ViewPager that a fragment hands back through setViewPagerMain.
 * On create it saves the first and last open times and, on first run, the current system ringtone,
 * notification and alarm URIs; it also registers two broadcast receivers, starts background
 * notification work and initializes the ad SDKs. Footer clicks set currentListType and send a
 * "ReloadRingtones" event to the registered EventListener, while search input goes to every
 * registered SearchListener. Back navigation restores lastListType and the pager position. A
 * ringtone reset moves through a confirm dialog broadcast, a permission check, and then a restore
 * of the saved URIs.
 */
package com.brinerex.sms_free;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinerex.sms_free.adapter.RAutoCompleteAdapter;
import com.brinerex.sms_free.ads.InterstitialManager;
import com.brinerex.sms_free.fragment.MainFragment;
import com.brinerex.sms_free.listener.Event;
import com.brinerex.sms_free.listener.EventListener;
import com.brinerex.sms_free.listener.FrgListener;
import com.brinerex.sms_free.listener.SearchListener;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.HttpRequest;
import com.brinerex.sms_free.request.URLBuilder;
import com.brinerex.sms_free.service.AlarmNotification;
import com.brinerex.sms_free.service.GetOriginStorageManager;
import com.brinerex.sms_free.service.NotificationService;
import com.brinerex.sms_free.ui.DelayAutoCompleteTextView;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.ringtone.apprater.AppRater;
import org.ringtone.apprater.model.RaterModel;

@SuppressWarnings({"unused"})
public class MainActivity extends BaseAdsActivity implements View.OnClickListener,NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = MainActivity.class.getCanonicalName();
    // Set in onCreate (and again in onResume if cleared) and nulled in onDestroy, so getInstance
    // returns null while no activity is alive.
    private static MainActivity instance;
    // Static, so it outlives a single activity. It allows one exit dialog per back press on the
    // home list, is set back to true in finish, and is also set from the CLOSE_WAIT intent in
    // sendBroadcast.
    private static boolean isShowRater = true;
    public LISTTYPE currentListType = LISTTYPE.HOMELIST;
    public LISTTYPE lastListType =LISTTYPE.HOMELIST;// list type to return to on back
    private ImageButton btnSearch;
    private View layoutTopBar, layout_footer;
    private ViewPager mViewPager;
    private MainFragmentListener mFragmentListener;
    private boolean isScroll = false;
    // Minimum number of typed characters before the autocomplete adapter offers suggestions.
    private static final int THRESHOLD = 2;
    private ActionBarDrawerToggle toggle;
    private DelayAutoCompleteTextView edtSearch;
    private Map<String, Bundle> mListBundle =  new HashMap<>();
    // Every entry is called by doFragmentListener. This activity's own MainFragmentListener is
    // stored under TAG.
    private Map<String, FrgListener> mListFragListener =  new HashMap<>();
    // Keyed by caller, so registering again with the same key replaces the earlier listener.
    private Map<String, SearchListener> mListSearchListener =  new HashMap<>();
    private EventListener<LISTTYPE> eventListUpdate = null;
    // Search key taken from the launch intent's "onSearchKey" extra. getSetSearchKey hands it out
    // once and then clears it.
    private String setSearchKey = "";
    private ProgressBar playerProgressBar;
    public static MainActivity getInstance(){
        return instance;
    }
    // Scans all running services and compares class names, returning true on the first match.
    private static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    public static void setIsShowRater(boolean _isShow ){
        isShowRater = _isShow;
    }

    private ResetRingtoneReceiver resetReceiver;
    private PermissionApproverReceiver permissionApproverReceiver;
    // Set only when the drawer opens the reset-confirm dialog. PermissionApproverReceiver acts
    // only while it is true and clears it on the first matching broadcast.
    private boolean isConfirm = false;

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the window feature is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        instance = this;
        // Must run before persistOpenDate. Both methods check FirstOpenTime <= 0, and reversing
        // the order would store the open time first, so the default URIs would never be saved.
        persistDefaultRingtoneURI();
        persistOpenDate();
        setContentView(R.layout.activity_main);
        // On a fresh start only. After recreation the fragment manager restores the fragment, and
        // starting it again would add a duplicate.
        if(savedInstanceState ==null){
            startFragment(MainFragment.class,savedInstanceState);
        }
        // Below Android M (API 23), NotificationService is started directly unless it is already
        // running. From M onward a job is scheduled through Utils.scheduleJob with 120L instead.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.M) {
            if (!isMyServiceRunning(this, NotificationService.class)) {
                startService(new Intent(this, NotificationService.class));
            }
        }else{
            Utils.scheduleJob(getApplicationContext(),120L);
        }
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		NavigationView navview = (NavigationView) findViewById(R.id.nav_view);
        if(navview!=null) {
            navview.setNavigationItemSelectedListener(this);
            navview.setItemIconTintList(null);
        }
        resetReceiver = new ResetRingtoneReceiver();
        // Both receivers are registered here and unregistered in onDestroy, so they exist only for
        // the activity's lifetime.
        registerReceiver(resetReceiver, new IntentFilter("RESET_CONFIRM"));
        permissionApproverReceiver = new PermissionApproverReceiver();
        registerReceiver(permissionApproverReceiver, new IntentFilter("CloseDetailActivity"));

        layoutTopBar = getViewById(R.id.layout_topbar, true);
        layout_footer = getViewById(R.id.layout_footer);
        btnSearch = (ImageButton)getViewById(R.id.button_search_top, true);
        edtSearch =(DelayAutoCompleteTextView) getViewById(R.id.edt_search);
        setFont(edtSearch);
        edtSearch.setEventListener(editListener);
        edtSearch.setThreshold(THRESHOLD);
        edtSearch.setAdapter(new RAutoCompleteAdapter(MainActivity.this));
        edtSearch.setLoadingIndicator((ProgressBar)getViewById(R.id.pb_loading_indicator));

        edtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking a suggestion sets that ringtone's name as the adapter's last key and as
                // the box text, then runs the search with it.
                Ringtone mRing = (Ringtone) adapterView.getItemAtPosition(position);
                RAutoCompleteAdapter mAdapter = (RAutoCompleteAdapter) adapterView.getAdapter();
                mAdapter.setLastKeySearch(mRing.getName());
                edtSearch.setText(mRing.getName());
                doSearchListener(mRing.getName());

            }
        });
        // These are the eight footer buttons, a plain and an _sl id for each list type, that
        // onClick maps to LISTTYPE values.
        getViewById(R.id.home_action, true);
        getViewById(R.id.new_ring_action, true);
        getViewById(R.id.down_action, true);
        getViewById(R.id.moreapp_action, true);
        getViewById(R.id.home_action_sl, true);
        getViewById(R.id.new_ring_action_sl, true);
        getViewById(R.id.down_action_sl, true);
        getViewById(R.id.moreapp_action_sl, true);

        playerProgressBar = (ProgressBar) getViewById(R.id.playerProgress);
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Stored under TAG so that doFragmentListener updates the current and previous page
        // indexes read by getLastItem and getCurrentListenerItem.
        mFragmentListener = new MainFragmentListener();
        mListFragListener.put(TAG, mFragmentListener);
        setSearchKey = getIntent().getStringExtra("onSearchKey");
        // When launched from a notification, the sent id is recorded with AlarmNotification and
        // the launcher badge count is removed.
        String idLastSent = getIntent().getStringExtra("idLastSent");
        if(idLastSent!=null && !idLastSent.isEmpty()) {
            AlarmNotification.addSentId(idLastSent);
            ShortcutBadger.removeCount(getApplicationContext());
        }
        if(setSearchKey !=null && !setSearchKey.trim().isEmpty()){
            getMainApplication().recordEvent("OpenFromNotify", setSearchKey, idLastSent);
		}

        // An "openApp" extra is passed straight to AppRater.openById.
        String openApp = getIntent().getStringExtra("openApp");
        if(openApp!=null && openApp.length()>0 ){
            AppRater.openById(getApplicationContext(), openApp);
		}
        // Initialization errors are swallowed so that ad setup failing does not stop the screen
        // from starting.
        try {
            MobileAds.initialize(this, getString(R.string.admob_app_id));
        }catch (Exception ignored){
        }

		ThePlayer.getInstance();
        IronSource.init(this, getString(R.string.ironsrc_app_id), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);
        IntegrationHelper.validateIntegration(this);
        GetOriginStorageManager.getInstance().startProcess();
    }

    // FirstOpenTime is written only when it is unset (zero or less), and LastOpenTime is written
    // on every call. Returns true only when FirstOpenTime was written now; any exception is logged
    // and gives false.
    private boolean persistOpenDate() {
        boolean changed = false;
        try {
            RingPreferences mRPref = RingPreferences.getInstance();
            long lastOpenTime = mRPref.getLong("FirstOpenTime", 0L);
            if (lastOpenTime <= 0) {
                mRPref.putValue("FirstOpenTime", System.currentTimeMillis());
                changed = true;
            }
            mRPref.putValue("LastOpenTime", System.currentTimeMillis());
        } catch (Exception e) {
            Utils.LOG(e, "persistOpenDate error");
        }
        return changed;
    }

    // One-shot read: a second call returns "" until a new key is set.
    public String getSetSearchKey() {
        String search = setSearchKey;
        setSearchKey = "";
        return search;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(instance==null)
        instance = this;
        // A pending search key shows and focuses the search box and moves to the search page. The
        // key itself is cleared only through getSetSearchKey.
        if (setSearchKey !=null && !setSearchKey.isEmpty()) {
            setTextSearch(setSearchKey.trim(), false);
            hiddenEditerSearch(View.VISIBLE);
            doFocusEditSearch(View.VISIBLE);
            setCurrentItem(Utils.SearchFrag, false);
        }
        // Covers returning from the system write-settings screen while a reset is pending. The
        // flag is cleared first so the retry runs at most once per request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isResetRingtone) {
            isResetRingtone = false;
            if (Settings.System.canWrite(this) && hasPermissions(getApplicationContext())){
                resetRingtoneToDefault("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            }
        }
        // IronSource is told about resume and pause so its ad state follows the activity
        // lifecycle.
        IronSource.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    public void setEventListener(EventListener<LISTTYPE> _listener) {
        eventListUpdate = _listener;
    }

    // Order: an open drawer is closed first. With one back-stack entry on the list page, the home
    // list resets the player and may show the exit dialog. Otherwise the pager steps back: the
    // search page with text clears that text, the more-apps page returns to the previous page, and
    // any other page goes to the list page. In every non-drawer case, currentListType then takes
    // lastListType and the list reloads.
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            int currentItem = 0;
            if(mViewPager!=null) {
                currentItem = mViewPager.getCurrentItem();
            }
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 && currentItem == Utils.ListRingtoneFrag) {
                if(currentListType == LISTTYPE.HOMELIST) {
                    ThePlayer.getInstance().reset();
                    if(isShowRater){
                        isShowRater = false;
                        processExitDialog();
                    }
                }
                if(currentListType == lastListType ){
                    lastListType =LISTTYPE.HOMELIST;
                }
            } else {
                if(mViewPager!=null) {
                    if (currentItem == Utils.SearchFrag && !edtSearch.getText().toString().trim().isEmpty()) {
                        doFocusEditSearch(View.VISIBLE);
                        setCurrentItem(Utils.SearchFrag, false);
                        setTextSearch("", false);
                        doSearchListener("");
                    }else if (currentItem == Utils.MoreAppFrag){
                        setCurrentItem(getLastItem(), false);
                    }else {
                        setCurrentItem(Utils.ListRingtoneFrag, false);
                    }
                }
            }
            currentListType = lastListType;
            updateRingtones();
            changeSelectAction();
        }
    }
    // The rater popup is used while "FirstOpen" is still true (finish sets it to false) or once
    // "dontshowagain" is true (set by the drawer's vote item); otherwise DialogExitActivity opens.
    // The wait spinner shown here is hidden when a CLOSE_WAIT intent passes through sendBroadcast.
    private void processExitDialog() {
        RingPreferences preferences = RingPreferences.getInstance();
        RaterModel model = RaterModel.newRaterModel()
                .context(this)
                .moreAppUrl(URLBuilder.getInstance().moreApps().url())
                .requestAppUrl(URLBuilder.getInstance().clickAdvertis("%s").url())
                .sharedPreferences(preferences.getSharedPreferences())
                .storeData(URLBuilder.getInstance().getStorage());
        if (preferences.getBoolean("FirstOpen", true)) {
            showWaitProgressBar();
            AppRater.newAppRate(model).showPopupExit();
        }
        else if(preferences.getBoolean("dontshowagain", false)) {
            showWaitProgressBar();
            AppRater.newAppRate(model).showPopupExit();
        }else{
            startActivity(new Intent(this, DialogExitActivity.class));
        }
    }

    public boolean isScroll() {
        return isScroll;
    }

    // Requires setViewPagerMain to have been called. Any page except search hides the back arrow,
    // and isScroll records whether the change came from scrolling.
    public void setCurrentItem(int _item, boolean _isScroll) {
        if(_item!=Utils.SearchFrag){
            showOrHideBackButton(false);
        }
        isScroll = _isScroll;
        mViewPager.setCurrentItem(_item);
    }

    // Previous pager index, as tracked by MainFragmentListener.
    public int getLastItem() {
        return mFragmentListener.getLastIndex();
    }

    public int getCurrentListenerItem() {
        return mFragmentListener.getCurrentIndex() ;
    }

    public void putListBundle(String _key, Bundle _bundle) {
        mListBundle.put(_key, _bundle);
    }

    // Resets the static rater flag, marks first open as done, clears caches, releases the player
    // and the interstitial, and may open the "supportOpenWeb" target when it starts with "http" or
    // "com.". Any exception is logged, and super.finish runs in finally in every case.
    @Override
    public void finish() {
        try {
            isShowRater = true;
            RingPreferences.getInstance().putBoolean("FirstOpen", false);
            Utils.clearCache();
            HttpRequest.clearCache();
            DownService.clearCache();
            ThePlayer.getInstance().destroy();
            InterstitialManager.getInstance().removeInterstitialAd();
            String urlOpen = RingPreferences.getInstance().getString("supportOpenWeb");
            if(urlOpen!=null && (urlOpen.trim().startsWith("http") || urlOpen.trim().startsWith("com."))){
                AppRater.openById(getApplicationContext(), urlOpen);
            }
            GetOriginStorageManager.getInstance().cancelProcess();
        }catch (Exception e){
            Utils.LOG(e);
        }finally {
            super.finish();
        }
    }

    @Override
    public void onDestroy() {
        // Also cancelled here because the activity can be destroyed without passing through
        // finish.
        GetOriginStorageManager.getInstance().cancelProcess();
        super.onDestroy();
        instance =null;
        unregisterReceiver(resetReceiver);
        unregisterReceiver(permissionApproverReceiver);
    }


    // A CLOSE_WAIT intent is handled in-process and never broadcast: it hides the spinner and sets
    // isShowRater from "showRater", which defaults to false. Every other intent is broadcast as
    // usual.
    @Override
    public void sendBroadcast(Intent intent) {
        if ("CLOSE_WAIT".equals(intent.getAction())) {
            hideWaitProgressBar();
            isShowRater = intent.getBooleanExtra("showRater", false);
        } else {
            super.sendBroadcast(intent);
        }
    }

    // The back arrow and the drawer indicator swap: showing one disables the other.
    private void showOrHideBackButton(boolean isShow){
        if(isShow){
            findViewById(R.id.image_back).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.image_back).setVisibility(View.GONE);
        }
        toggle.setDrawerIndicatorEnabled(!isShow);
    }

    @Override
    public void onClick(View view) {
        // Saved before any change so that back can return to the list type that was active before
        // this click.
        lastListType = currentListType;
        if(view == btnSearch || view == layoutTopBar) {
            ThePlayer.getInstance().reset();
            int currentItem = 0;
			if(mViewPager!=null) {
				currentItem = mViewPager.getCurrentItem();
			}
            hiddenEditerSearch(View.VISIBLE);
            // Already on search: the button runs the search with the current text and closes the
            // dropdown, while the top bar selects all the text. From any other page it switches to
            // search with an empty query.
            if(currentItem == Utils.SearchFrag) {
                if(view == btnSearch ){
                    doSearchListener(edtSearch.getText().toString());
                    edtSearch.dismissDropDown();
                }else {
                    edtSearch.selectAll();
                }
            }else {
				doFocusEditSearch(View.VISIBLE);
				setCurrentItem(Utils.SearchFrag, false);
                setTextSearch("", false);
                doSearchListener("");
            }
            showOrHideBackButton(true);
            return;
		}
		// An id that matches no footer button leaves currentListType as it is, but the list still
		// reloads and the highlight is redrawn.
		int id = view.getId();
        if (id == R.id.home_action
                || id == R.id.home_action_sl) {
            currentListType = LISTTYPE.HOMELIST;
        }
        if (id == R.id.new_ring_action
                || id == R.id.new_ring_action_sl) {
            currentListType = LISTTYPE.TOPNEW;
        }
        if (id == R.id.down_action
                || id == R.id.down_action_sl) {
            currentListType = LISTTYPE.TOPDOWN;
        }
        if (id == R.id.moreapp_action
                || id == R.id.moreapp_action_sl) {
            currentListType = LISTTYPE.MOREAPP;
			mViewPager.setCurrentItem(Utils.MoreAppFrag);
        }
		// Choosing any list type while the more-apps page is showing moves the pager back to the
		// list page.
		if(currentListType != LISTTYPE.MOREAPP && mViewPager.getCurrentItem()==Utils.MoreAppFrag){
			mViewPager.setCurrentItem(Utils.ListRingtoneFrag);
		}
        updateRingtones();
        changeSelectAction();
    }

    // With no listener registered, nothing is reloaded.
    public void updateRingtones() {
        if (eventListUpdate != null)
            eventListUpdate.onEvent(new Event<>("ReloadRingtones", currentListType));
    }
    // Paints the current type's button white and the others transparent, using each enum's first
    // id, then resets the player.
    private void changeSelectAction() {
        for (LISTTYPE type : LISTTYPE.values()) {
            if(type == currentListType)type.getView(this).setBackgroundColor(getColorFromRes(R.color.white));
            else type.getView(this).setBackgroundColor(getColorFromRes(R.color.transparent));
        }
        ThePlayer.getInstance().reset();
    }
    public ViewPager getViewPagerMain() {
        return mViewPager;
    }
    public void setViewPagerMain(ViewPager _viewPager) {
        mViewPager = _viewPager;
    }

    // Unless focus is requested, the adapter's last key is set to the query before the text
    // changes.
    public void setTextSearch(String query, boolean requestFocus) {
        if(!requestFocus) {
		    RAutoCompleteAdapter mAdapter = (RAutoCompleteAdapter) edtSearch.getAdapter();
		    mAdapter.setLastKeySearch(query);
        }
        edtSearch.setText(query);
    }

    // VISIBLE shows the soft keyboard for the search box; any other value hides it.
    public void doFocusEditSearch(int _visible) {
        edtSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (_visible == View.VISIBLE) {
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    public void hiddenEditerSearch(int _visible) {
        edtSearch.setVisibility(_visible);
    }
    // The footer actions and the add-request layout are always shown opposite to each other.
    public void hiddenFooter(int _visible){
        layout_footer.findViewById(R.id.footer_action).setVisibility(_visible);
        if(_visible== View.GONE) {
            layout_footer.findViewById(R.id.layout_add_request).setVisibility(View.VISIBLE);
        }else{
            layout_footer.findViewById(R.id.layout_add_request).setVisibility(View.GONE);
        }
	}
    // Each fragment listener receives the page index, and isScroll is set to true afterward.
    public void doFragmentListener(Integer _visible) {
        for (FrgListener listener : mListFragListener.values()) {
            listener.onListener(_visible);
        }
        isScroll = true;
    }
    public void setSearchListener(String _key, SearchListener listener) {
        mListSearchListener.put(_key, listener);
    }

    // A non-empty query hides the keyboard; an empty query is still sent to every listener. If one
    // listener throws, the exception is logged and the remaining listeners still run.
    public void doSearchListener(String query) {
        if(query.length()>=0) {
            if(query.length()>0){
                doFocusEditSearch(View.GONE);
            }
            for (SearchListener listener : mListSearchListener.values()) {
                try {
                    listener.doSearch(query);
                } catch (Exception e) {
                    Utils.LOG(e, TAG);
                }
            }
        }
    }

    // The event type carries the text. Search, done or go actions, Enter, or Delete with at most
    // one character left run a search; otherwise autoSuggestion is called. Example: text "a" plus
    // Delete searches "" and closes the dropdown.
    private EventListener<KeyEvent> editListener= new EventListener<KeyEvent>() {
            @Override
            public void onEvent(Event<KeyEvent> event) {
                KeyEvent keyEvent = event.getSource();
                int act = keyEvent.getAction();
                String key = event.getEventType();
                int mCode = keyEvent.getKeyCode();
                if (act == EditorInfo.IME_ACTION_SEARCH
                        || act == EditorInfo.IME_ACTION_DONE
                        || act == EditorInfo.IME_ACTION_GO
                        ||  mCode == KeyEvent.KEYCODE_ENTER
                        || (mCode == KeyEvent.KEYCODE_DEL && key.length()<=1)) {
                    key = (mCode == KeyEvent.KEYCODE_DEL)? "":key;
                    doSearchListener(key);
                    edtSearch.dismissDropDown();
                } else {
                    autoSuggestion(key);
                }
            }
    };
    // Only logs; suggestions themselves come from the autocomplete adapter.
    protected void autoSuggestion(String _text) {
        Utils.LOG(TAG, "Editer autoSuggestion.... ");
    }
    public void clickRequestNew(View v){
        startActivity(new Intent(getApplicationContext(), RequestRingtoneActivity.class));
    }

    public ProgressBar getPlayerProgressBar() {
        return playerProgressBar;
    }

    // After any item the drawer closes. Returning false leaves the item unhighlighted. The email
    // recipient comes from the item title with the "Email:" prefix removed, and if no chooser can
    // be started a toast is shown.
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@android.support.annotation.NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.privacy_policy) {
            AppRater.openById(this, "https://policy.example/privacy/");
        } else if (id == R.id.vote_app) {
            // Setting "dontshowagain" makes processExitDialog choose the rater popup from then on.
            RingPreferences.getInstance().putBoolean("dontshowagain", true);
			getMainApplication().recordEvent("Give5Stars", "LeftMenu", "1");
            AppRater.openById(this, getPackageName());
        } else if (id == R.id.request_ringtone) {
			getMainApplication().recordEvent("RequestNewRingtone", "LeftMenu", "1");
            startActivity(new Intent(getApplicationContext(), RequestRingtoneActivity.class));
        } else if (id == R.id.reset_ringtone) {
            isConfirm = true;
            startActivity(new Intent(this, DialogConfirmResetRingtone.class));
        } else if (id == R.id.email) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String sTo = item.getTitle().toString().trim().replace("Email:", "");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sTo});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Send request via email");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello, ");
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }
    // Runs only while FirstOpenTime is unset. Each URI is stored only when it is non-null, under
    // the same keys that resetRingtoneToDefault reads.
    @SuppressWarnings("deprecation")
    private void persistDefaultRingtoneURI() {
        try {
            RingPreferences mRPref = RingPreferences.getInstance();
            long lastOpenTime = mRPref.getLong("FirstOpenTime", 0L);
            if (lastOpenTime <= 0) {
                Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
				if (defaultRingtoneUri != null) {
					mRPref.putValue("defaultRingtoneURI", defaultRingtoneUri.toString());
				}
				defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
				if (defaultRingtoneUri != null) {
					mRPref.putValue("defaultNotificationURI", defaultRingtoneUri.toString());
				}
				defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM);
				if (defaultRingtoneUri != null) {
					mRPref.putValue("defaultAlarmURI", defaultRingtoneUri.toString());
				}
            }
        }catch (Exception e){
            Utils.LOG(e);
        }
    }

    // Only REQUEST_PERMISSION_READ_WRITE on M or later is handled. A denied first result shows a
    // toast. Otherwise a pending reset runs if settings can be written, and if not the flag is
    // cleared and a toast is shown.
    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_WRITE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    } else {
                        if (isResetRingtone && Settings.System.canWrite(this)) {
                            resetRingtoneToDefault("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
                        } else {
                            isResetRingtone = false;
                            showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                        }
                    }
                }
                break;
        }
    }

    // Marks a reset waiting on permissions, so onResume and onRequestPermissionsResult can retry
    // it.
    private boolean isResetRingtone;
    // While showPermissionConfirm returns true, the flag stays set for a later retry. Each key
    // picks a ringtone type and a system default URI; a non-empty saved URI overrides that
    // default. Example: with no saved alarm URI, the alarm is set to DEFAULT_ALARM_ALERT_URI. A
    // SecurityException stops the loop without the success toast, while other errors are logged
    // and the loop continues.
    private void resetRingtoneToDefault(String... prefKeys) {
        isResetRingtone = true;
        if (showPermissionConfirm())
            return;
        isResetRingtone = false;
        for (String prefKey : prefKeys) {
            try {
                Uri defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
                int type = RingtoneManager.TYPE_RINGTONE;
                if (prefKey.equals("defaultNotificationURI")) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    defaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                } else if (prefKey.equals("defaultAlarmURI")) {
                    type = RingtoneManager.TYPE_ALARM;
                    defaultRingtoneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                }
                String uri = RingPreferences.getInstance().getString(prefKey, "");
                if (!TextUtils.isEmpty(uri)) {
                    defaultRingtoneUri = Uri.parse(uri);
                }
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type, defaultRingtoneUri);
				getMainApplication().recordEvent("ResetRingtone", "LeftMenu", "1");
			} catch (Exception e) {
                Utils.LOG(e);
                if (e instanceof SecurityException) {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    return;
                }
            }
        }
        showToast(R.string.reset_ringtone_success, Toast.LENGTH_LONG);
    }

    // Posts to the UI thread so it can be called from receivers or permission callbacks. Toast
    // errors are logged, not thrown.
    private void showToast(final int message, final int length) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), message, length).show();
                } catch (Exception e) {
                    String tag = this.getClass().getSimpleName() + ".showToast() had an error";
                    Utils.LOG(e, tag);
                }
            }
        });
    }

    // Handles "RESET_CONFIRM": the reset runs only when "isApproved" is true.
    private class ResetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean boolResponse = intent.getBooleanExtra("isApproved", false);
            if (boolResponse) {
                resetRingtoneToDefault("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            }
        }
    }

    // Handles "CloseDetailActivity" only when the sender is "Dialog" (in any letter case) and a
    // confirm is pending. Approval then starts the permission check.
    private class PermissionApproverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("SendFrom");
            if (isConfirm && from != null && from.equalsIgnoreCase("Dialog")) {
                isConfirm = false;
                boolean boolResponse = intent.getBooleanExtra("isApproved", false);
                if (boolResponse) {
                    checkPermission();
                }
            }
        }
    }


    // Keeps a two-slot history: onListener(2) then onListener(0) gives current 0 and last 2.
    private class MainFragmentListener implements FrgListener {
        private int currentIndex = 0;
        private int lastIndex = 0;
        @Override
        public void onListener(Integer index) {
            lastIndex = currentIndex;
            currentIndex = index;
        }
        public int getCurrentIndex() {
            return currentIndex;
        }
        public int getLastIndex() {
            return lastIndex;
        }
    }
    // Each constant holds two footer ids; getView uses the first, and changeSelectAction
    // highlights that view.
    public enum LISTTYPE {
        HOMELIST(R.id.home_action_sl, R.id.home_action),
        TOPNEW(R.id.new_ring_action_sl, R.id.new_ring_action),
        TOPDOWN(R.id.down_action_sl, R.id.down_action), MOREAPP (R.id.moreapp_action_sl,R.id.moreapp_action);
        public int id = 0;
        public int nId = 0;
        LISTTYPE(int _id, int _nid) {
            this.id = _id;
            this.nId = _nid;
        }
       public View getView(MainActivity _act){
           return _act.getViewById(id);
       }
    }
}
