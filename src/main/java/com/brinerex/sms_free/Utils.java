/*
 * Gathers the app's static helpers: it fills the URLBuilder endpoint fields, builds request
 * tokens, reads text streams, and loads three cached ringtone lists (downloaded, bundled offline,
 * cached online) from preferences or assets. It also copies ringtone audio into storage folders
 * and picks the fastest storage and API hosts for the user's country from the CommonInfo config.
 * The cached lists live in static fields until clearCache nulls them. Each loader rebuilds its
 * list under the class lock when the field is null or empty. processBestStorage overwrites some
 * URLBuilder fields that initPrivateKey set, and it does nothing until commonInfo is assigned.
 */
package com.brinerex.sms_free;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import com.brinerex.sms_free.enums.SET_TYPE;
import com.brinerex.sms_free.model.CommonInfo;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.HttpRequest;
import com.brinerex.sms_free.request.URLBuilder;
import com.brinerex.sms_free.service.NotificationJobService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Both region strings begin and end with a comma, so a lookup of ",xx," matches only a whole
     * two-letter code; for example ",fr," is found here, while ",r," matches no code.
     */
    public static final String EU_REGION = ",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,kr,ja,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,";
    public static final String ASIA_REGION = ",af,am,az,bh,bd,bt,bn,kh,cn,cx,cc,io,ge,hk,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,ps,ph,qa,sa,sg,lk,sy,tw,tj,th,tr,tm,ae,vn,";

    public static final String DATA_FILE = "infodata.json";
    public static final String KEY_SEARCH_TRENDS = "search_trends";

    /**
     * Fragment indices 0 to 2, meant to be stored under keyCurrent.
     */
    public static final int ListRingtoneFrag = 0;
    public static final int SearchFrag = 1;
    public static final int MoreAppFrag = 2;

    public static final String keyCurrent = "keyCurrentIndexFrag";
    public static final String keyNotGetBroadCast = "keyNotGetBroadCast";

    public static final String RESET_CONFIRM = "RESET_CONFIRM";
    public static final String CLOSE_DETAIL_INTENT = "CloseDetailActivity";

    private static final String TAG = "Utils";

    private static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    public static final String DIR_FILES = "files";
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[_a-zA-Z0-9-+]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");
    public static Typeface typeface;
    public static Typeface boldTypeface;

    /**
     * Starts at 1 and goes back to 1 on resetPlayCounter; only upPlayCounter raises it.
     */
    private static int playCounter = 1;

    /**
     * Static caches filled lazily by the loaders below and set back to null by clearCache.
     */
    public static List<Ringtone> defaultOnlineRingtones;
    public static List<Ringtone> defaultOfflineRingtones;
    public static List<Ringtone> downloadRingtones;

    /**
     * Maps the varargs onto tag and message: no message gives an empty tag with "Error: ", one
     * gives an empty tag with that message, and two or more use the first as the tag and the
     * second as the message.
     */
    public static void LOG(Throwable ex, String... msg) {
        if (msg == null || msg.length <= 0)
            LOG("", "Error: ", ex);
        else if (msg.length == 1)
            LOG("", msg[0], ex);
        else if (msg.length > 1)
            LOG(msg[0], msg[1], ex);
    }

    public static void LOG(String... msg) {
        LOG(null, msg);
    }

    /**
     * Turns each object into text with String.valueOf, so a null element becomes "null" rather
     * than failing.
     */
    public static void LOG(Object... msg) {
        List<String> messages = new ArrayList<>();
        for (Object o : msg) {
            messages.add(String.valueOf(o));
        }

        LOG(messages.toArray(new String[messages.size()]));
    }

    public static void LOG(String tag, String message, Throwable tr) {
        // Log output is disabled.
    }

    public static void initPrivateKey(InputStream in) {
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                reader.readLine();
            } catch (IOException e) {
                LOG(e, "Exception");
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG(e, "Exception");
                }
            }
        }
        // STORAGE_FAILED starts out equal to STORAGE_CONF1; processBestStorage may later replace
        // both with a faster host.
        URLBuilder.urlCountry = "https://ipinfo.io/country";
        URLBuilder.urlServerInfo = "https://s3-us-west-2.amazonaws.com/wallstorage/smsringtonefreev10gz_data.json";
        URLBuilder.urlServerInfo2 = "https://configs-host.example/configs/smsringtonefreev10gz_data.json";
        URLBuilder.urlDefaultInfo = "https://s3-us-west-2.amazonaws.com/wallstorage/default/smsringtonefreev2gz_data.json";


        URLBuilder.DEFAULT_SERVER = "http://api-server.example/minringtone/rest/";
        URLBuilder.SERVER_FAILED = "http://203.0.113.10/ringtonegz/rest/";
        URLBuilder.DEFAULT_SERVER_NTF = "http://notify-server.example/notification/rest/";

        URLBuilder.DEFAULT_STORAGE = "http://storage-host.example/";
        URLBuilder.STORAGE_CONF1 = "http://203.0.113.11/ringstorage/";

        URLBuilder.STORAGE_CONF2 = "http://203.0.113.12/ringstorage/";

        URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;

        URLBuilder.pattern = "%s?q=%s&lang=%s&offset=%s&limit=%s&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.keywordPattern = "statistic?lang=%s&type=keyword&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.notifyPattern = "notifies?lang=%s&os=android&firstopen=%s&lastopen=%s&type=%s&sentid=%s&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.downloadPattern = "download/%s?lang=%s&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.topdownPattern = "ringtopdown?lang=%s&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.topnewPattern = "ringtopnew?lang=%s&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.moreAppPattern = "apps?lang=%s&os=android&mobileid=%s&token=%s&appid=smsringtonefree";
        URLBuilder.clickadvertis = "clickadvertis?advid=%s&lang=%s&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.requestRingtone = "requirering?type=%s&title=%s&singer=%s&email=%s&lang=%s&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.feedbackPattern = "feedback?content=%s&lang=%s&mobileid=%s&token=%s&appid=smsringtonefreev10";
        URLBuilder.originStoragePattern = "http://origin-storage.example/originstorage/get-storage.php?lang=%s&appid=smsringtonefreev10";
    }

    public static String getToken(InputStream in) {

        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                reader.readLine();
            } catch (IOException e) {
                LOG(e, "Exception");
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG(e, "Exception");
                }
            }
        }

        // Builds a 12-character token from three parts: the GMT day, hour and minute as DDHHMM
        // plus 112233, a five-digit random number, and that number mod 9. For example, day 5 at
        // 09:07 with x=12345 gives 050907, so 50907+112233=163140 and 12345%9=6, for
        // "163140123456".
        int x = randInt(10000, 99999);
        Calendar calendar = Utils.getGreenwichMeanTime();

        String date = getDValue(calendar.get(Calendar.DATE), 2) +
                getDValue(calendar.get(Calendar.HOUR_OF_DAY), 2) +
                getDValue(calendar.get(Calendar.MINUTE), 2);

        // The date part ranges from 10000 (day 1, 00:00) to 312359, so the sum stays within six
        // digits, from 122233 to 424592.
        int part1 = Integer.parseInt(date);

        return String.valueOf(part1 + 112233) + String.valueOf(x) + x % 9;

    }

    /**
     * Pads with at most one leading zero, which is enough for the width of 2 used here: 7 gives
     * "07" and 23 stays "23".
     */
    private static String getDValue(int value, int decimal) {
        String s = String.valueOf(value);
        if (s.length() < decimal) {
            return "0" + String.valueOf(value);
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Both bounds are included; a fresh Random is made on each call.
     */
    private static int randInt(int min, int max) {
        // Usually this can be a field rather than a method variable
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }


    /**
     * Shift the current time by the zone and DST offsets to GMT
     */
    private static Calendar getGreenwichMeanTime() {

        Calendar gmtCal = GregorianCalendar.getInstance();
        gmtCal.setLenient(false);

        int offset = gmtCal.get(Calendar.ZONE_OFFSET) +
                gmtCal.get(Calendar.DST_OFFSET);

        // Subtracting the zone and DST offsets makes the calendar's local fields show GMT
        // wall-clock time; with a +7h zone, 14:00 local reads as 07:00.
        long timeToUse = System.currentTimeMillis() - offset;

        gmtCal.setTimeInMillis(timeToUse);

        return gmtCal;
    }

    /**
     * Adds "\n" after every line, the last one too; a null stream gives "". On a read error it
     * returns the text read so far, and the stream is closed either way.
     */
    public static String getString(InputStream in) {
        if (in == null)
            return "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        try {
            String out;
            while ((out = reader.readLine()) != null) {
                builder.append(out + "\n");
            }

        } catch (Exception e) {
            LOG(e, "getString");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG(e, "getString");
            }
        }
        return builder.toString();
    }

    /**
     * Like getString but keeps lines without newlines; a null stream gives an empty list.
     */
    public static List<String> readAllLines(InputStream in) {
        if (in == null) {
            return new ArrayList<>();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        List<String> results = new ArrayList<>();
        try {
            String out;
            while ((out = reader.readLine()) != null) {
                results.add(out);
            }

        } catch (IOException e) {
            LOG(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG(e);
            }
        }
        return results;
    }

    /**
     * An empty list counts as unloaded, so an empty result is rebuilt on every call.
     */
    public static List<Ringtone> dataDownloaded() {
        if (downloadRingtones == null || downloadRingtones.isEmpty()) {
            synchronized (Utils.class) {
                try {
                    RingPreferences preferences = RingPreferences.getInstance();
                    Set<String> set = preferences.getStringSet("RINGTONE_CACHE_DATA");
                    // The stored set holds one JSON item per entry; joining them with commas
                    // inside brackets turns them into a JSON array for stringToItems.
                    StringBuilder builder = new StringBuilder("[");
                    for (String s : set) {
                        if (builder.length() > 1) {
                            builder.append(",");
                        }
                        builder.append(s);
                    }

                    builder.append("]");
                    int count = 1;
                    List<Ringtone> temp = stringToItems(builder.toString(), Ringtone.getListType());
                    // The list is sorted by ascending index before renumbering, so the survivors
                    // keep their relative order. For example, indices 3, 5, 9 with the file for 5
                    // missing become 1 and 2.
                    Collections.sort(temp, new ComparatorRingtone(true));
                    List<Ringtone> tempResult = new ArrayList<>();
                    for (Ringtone ringtone : temp) {
                        String file = ringtone.getFile();
                        if (new File(file).exists()) {
                            ringtone.setIndex(count);
                            tempResult.add(ringtone);
                            count++;
                        }
                    }

                    // Preferences are rewritten only when some files were missing. The set gets
                    // each kept ringtone's string form, and the downloaded list gets each hash
                    // followed by a comma.
                    if (tempResult.size() != temp.size()) {
                        set = new HashSet<>();
                        String downloaded = "";
                        for (Ringtone ringtone : tempResult) {
                            set.add(ringtone.toString());
                            downloaded += ringtone.getHash() +",";
                        }

                        preferences.putAllDownloaded(downloaded);
                        preferences.putStringSet("RINGTONE_CACHE_DATA", set);
                    }


                    // The final list is in descending index order, so the highest renumbered index
                    // comes first.
                    Collections.sort(tempResult, new ComparatorRingtone(false));
                    downloadRingtones = tempResult;
                } catch (Exception e) {
                    LOG(e);
                    downloadRingtones = new ArrayList<>();
                }
            }
        }
        return downloadRingtones;
    }

    /**
     * Parses the bundled asset file once; a missing or unreadable asset leaves an empty list,
     * which is retried on the next call.
     */
    public static List<Ringtone> loadDefaultOfflineRingtones(Context context) {

        if (defaultOfflineRingtones == null || defaultOfflineRingtones.isEmpty()) {
            synchronized (Utils.class) {
                try {
                    AssetManager assets = context.getAssets();
                    InputStream in = assets.open(Utils.DATA_FILE);
                    String json = Utils.getString(in);
                    defaultOfflineRingtones = stringToItems(json, Ringtone.getListType());
                } catch (Exception e) {
                    LOG(e, "Exception");
                    defaultOfflineRingtones = new ArrayList<>();
                }
            }
        }

        return defaultOfflineRingtones;
    }

    public static List<Ringtone> loadDefaultOnlineRingtones() {
        // With the server inactive it returns a fresh empty list and leaves the cache untouched.
        if (!RingPreferences.getInstance().isActiveServer()) {
            return new ArrayList<>();
        }
        if (defaultOnlineRingtones == null || defaultOnlineRingtones.isEmpty()) {
            synchronized (Utils.class) {
                try {
                    // Set.toString gives "[e1, e2]", which is what makes the stored entries parse
                    // as one JSON array.
                    String strRingtone = RingPreferences.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA").toString();
                    defaultOnlineRingtones = stringToItems(strRingtone, Ringtone.getListType());
                    Collections.sort(defaultOnlineRingtones, new ComparatorRingtone(true));
                } catch (Exception e) {
                    LOG(e, "load default online error: ");
                    defaultOnlineRingtones = new ArrayList<>();
                }
            }
        }

        return defaultOnlineRingtones;
    }

    public static void createNotificationChannel(Context context) {
        try {
            // Notification channels exist only from Android O on; older versions skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.app_name);
                String description = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel("d3smsringtone_notify_channel", name, importance);
                channel.setDescription(description);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            LOG(e);
        }
    }

    /**
     * Every call uses job id 0, so scheduling again replaces the pending job. For example, a delay
     * of 30 gives a minimum latency of 30000 ms and a deadline of 90000 ms.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void scheduleJob(Context context, long delaySecond) {
        try {
            ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
            builder.setMinimumLatency(delaySecond * 1000);
            builder.setOverrideDeadline((delaySecond + 60) * 1000);
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            LOG(e);
        }
    }

    /**
     * Dots in the package name become underscores, so key "configs" with package a.b.c gives
     * "configs_a_b_c".
     */
    public static String getFirebaseRemoteKey(Context context, String key) {
        return key + "_" + context.getPackageName().replace(".", "_");
    }

    public static void loadFirebaseRemoteConfig(final Activity activity) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        int s = firebaseRemoteConfig.getInfo().getLastFetchStatus();
        // A fetch is started only when the last fetch failed or none has happened yet; otherwise
        // the method does nothing.
        if (s == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE
                || s == FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET) {
            firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
            // Tying the listener to the activity runs onComplete on the main thread and
            // scope-limits it to that activity.
            firebaseRemoteConfig.fetch().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        firebaseRemoteConfig.activateFetched();
                        String key = getFirebaseRemoteKey(activity.getApplicationContext(), "configs");
                        String config = firebaseRemoteConfig.getString(key);
                        // The config is applied only when it holds no "&quot;" text and the
                        // current server string contains "min".
                        if (!config.contains("&quot;") && RingPreferences.getInstance().getServer().contains("min")) {
                            final MainApplication application = (MainApplication) activity.getApplication();
                            final CommonInfo commonInfo = MainApplication.saveConfiguration(config);
                            // The parsed config is saved on the callback thread, while
                            // post-processing and the home-list refresh run on a new background
                            // thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainApplication.processAfterSaveConfig(application, commonInfo);
                                    application.updateUIListHome();
                                }
                            }).start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the external storage root only when write permission is granted and media is mounted;
     * otherwise it uses cache/files/dir. Either way buildPath creates the folders.
     */
    public static File dirRingtone(Context context, String dir) {
        boolean permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Utils.buildPath(Environment.getExternalStorageDirectory(), dir);
        } else {
            return Utils.buildPath(context.getCacheDir(), DIR_FILES, dir);
        }
    }

    public static File copyRing(Context context, Ringtone ringtone, SET_TYPE type) {
        File dir = dirRingtone(context, type.getFolder());
        String name = buildName(ringtone, type);
        return writeMp3file(ringtone, dir, name);
    }

    /**
     * Takes the last path segment of the URL and cuts it at ".mp3". It drops lowercase "music" and
     * spaces before lowercasing, then adds the type prefix. For example, "x/music Bell.mp3"
     * becomes " Bell", then "Bell", then "bell", giving shortName_bell.mp3. A capitalized "Music"
     * survives because the replace comes before the lowercasing.
     */
    private static String buildName(Ringtone ringtone, SET_TYPE type) {
        String file = ringtone.url();
        if (file.contains("/")) {
            file = file.substring(file.lastIndexOf("/") + 1);
        }

        if (file.indexOf(".mp3") > 0) {
            file = file.substring(0, file.indexOf(".mp3"));
        }

        file = file.replace("music", "");
        file = file.replace(" ", "");
        file = file.toLowerCase();
        file = type.shortName() + "_" + file + ".mp3";
        return file;
    }

    public static File writeMp3file(Ringtone ringtone, File dir, String filename) {
        long sizebyte = 0;
        String filePath = "";
        InputStream is = null;
        OutputStream os = null;
        try {
            File outFile = new File(dir, filename);
            filePath = outFile.getPath();
            // An existing file with this name is returned as is, with no check of its size or
            // content.
            if (outFile.exists()) {
                return outFile;
            }
            outFile.createNewFile();
            boolean goOnline = false;
            String file = ringtone.getFile();
            // When the local copy is unusable, the ringtone object passed in is changed: its file
            // is cleared and it is marked online before the download.
            if (ringtone.isOnline() || isEmpty(file) || !(new File(file)).exists()) {
                ringtone.setFile("").online(true);
                goOnline = true;
            }

            if (goOnline) {
                is = HttpRequest.sendGetInputStream(URLBuilder.getInstance().download().with(ringtone.getUrl()).url());
            } else {
                is = new FileInputStream(new File(file));
            }

            // A null stream skips the copy and falls through to the cleanup below, which deletes
            // the empty file created above and returns null.
            if (is != null) {
                os = new FileOutputStream(outFile);
                byte[] data = new byte[1024];
                int count;
                while ((count = is.read(data)) > 0) {
                    os.write(data, 0, count);
                }
                os.flush();
                os.close();
                is.close();

                return new File(dir, filename);
            }

        } catch (Exception e) {
            // A failed copy leaves no partial file behind, so the next call copies again.
            sizebyte = new File(dir, filename).length();
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            new File(dir, filename).delete();
            LOG(e, TAG, "Error save " + filePath + " \n" + ringtone.toString());
            Crashlytics.logException(new RingtoneException("Save mp3 error: file size is " + sizebyte + "\n" + ringtone + "\n", e));
            return null;
        }
        try {
            File f = new File(dir, filename);
            if (f.exists()) f.delete();
        } catch (Exception ex) {
            LOG(ex, "");
        }
        return null;
    }

    /**
     * Creates each directory level as it goes and returns null if the path is null. With no
     * segments, it only makes sure the given path exists.
     */
    public static File buildPath(File path, String... paths) {
        for (String p : paths) {
            if (path == null) {
                return null;
            }
            path = new File(path, p);
            if (!path.exists()) {
                path.mkdirs();
            }
        }
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * Unlike dirRingtone, this checks only whether media is mounted, not the write permission. The
     * external folder is Android/data/<package of MainActivity>/files/dir.
     */
    public static File dirCache(Context context, String dir) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String packageName = MainActivity.class.getPackage().getName();
            return buildPath(Environment.getExternalStorageDirectory(), DIR_ANDROID, DIR_DATA, packageName, DIR_FILES, dir);
        } else {
            return buildPath(context.getCacheDir(), DIR_FILES, dir);
        }
    }

    /**
     * Skips blank String tokens, and the delimiter goes only between kept tokens, so ["a", " ",
     * "b"] with "," gives "a,b". Other token types are added through toString.
     */
    public static String join(CharSequence delimiter, Iterable<?> tokens) {
        StringBuilder sb = new StringBuilder();
        for (Object token : tokens) {

            if (token instanceof String) {
                String temp = (String) token;
                if (temp.trim().isEmpty()) continue;
            }

            if (sb.length() > 0) sb.append(delimiter);
            sb.append(token.toString());
        }

        return sb.toString();
    }

    /**
     * Input of two characters or fewer, such as "[]" or "", returns an empty list without parsing;
     * a parse error does the same.
     */
    public static <T> List<T> stringToItems(String response, Type clzz) {
        if (response != null && response.length() > 2) {
            try {
                return new Gson().fromJson(response, clzz);
            } catch (Exception e) {
                LOG(e, Utils.class.getName(), "Exception");
            }
        }

        return new ArrayList<>();
    }

    /**
     * Config read by processBestStorage; while it is null, that method returns without probing.
     */
    public static CommonInfo commonInfo;

    /**
     * Config entries look like KEY:url,url;KEY:...; a country key takes 2 letters plus a colon, so
     * the URLs start at +3, and ASI at +4. For example, with "VN:a,b;OT:c", country vn gives
     * [a,b], and fr, finding no EU entry, falls back to OT and gives [c].
     */
    private static List<String> getServers(String country, String serverConf) {

        // The country must stand as a whole key, so "SI" is not found inside "ASI:".
        int indexKey = (";" + serverConf).indexOf(";" + country.toUpperCase() + ":");

        if (indexKey >= 0) {
            // Searching for the next ";" after the key stops the URL list at the next entry; when
            // none is found the list runs to the end of the string.
            int indexEndCONF = serverConf.indexOf(";", indexKey + 2);

            String sconf = serverConf.substring(indexKey + 3, indexEndCONF <= 0 ? serverConf.length() : indexEndCONF);

            return Arrays.asList(sconf.split(","));
        }


        String countryKey = ",".concat(country.toLowerCase()).concat(",");
        if (EU_REGION.contains(countryKey)) {
            indexKey = serverConf.indexOf("EU");
            if (indexKey >= 0) {
                int indexEndCONF = serverConf.indexOf(";", indexKey + 2);

                String sconf = serverConf.substring(indexKey + 3, indexEndCONF <= 0 ? serverConf.length() : indexEndCONF);

                return Arrays.asList(sconf.split(","));
            }
        }
        if (ASIA_REGION.contains(countryKey)) {
            indexKey = serverConf.indexOf("ASI");
            if (indexKey >= 0) {
                int indexEndCONF = serverConf.indexOf(";", indexKey + 2);

                String sconf = serverConf.substring(indexKey + 4, indexEndCONF <= 0 ? serverConf.length() : indexEndCONF);

                return Arrays.asList(sconf.split(","));
            }
        }

        // The OT entry serves as the fallback for any country; the check stops the recursion once
        // OT itself is not found.
        if (!"OT".equalsIgnoreCase(country)) {
            return getServers("OT", serverConf);
        }


        return new ArrayList<>();
    }

    public static void processBestStorage() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commonInfo == null) {
                    return;
                }

                long timeStart = 0;

                String country = RingPreferences.getInstance().getCountry().toUpperCase();
                String storageConf = commonInfo.getCheckStorage();
                List<String> storeUrls = getServers(country, storageConf);
                timeStart = System.currentTimeMillis();
                String error = "";
                String bestUrl = "";
                long timeTemp = 100000;
                // A single candidate is taken without probing. With several, each is timed on
                // check.txt; -1 means failure and is skipped, and only a time below 100000 can
                // win.
                if (storeUrls.size() == 1) {
                    bestUrl = storeUrls.get(0);
                } else if (storeUrls.size() > 1) {
                    for (String url : storeUrls) {
                        long time = DownService.timeToGetFile(url.concat("/ringstorage/check.txt"));
                        if (time == -1) {
                            error += "," + url;
                            continue;
                        }
                        if (time < timeTemp) {
                            timeTemp = time;
                            bestUrl = url;
                        }
                    }

                    Utils.LOG("errorUrl: " + error);
                    Utils.LOG("All time: " + (System.currentTimeMillis() - timeStart) + "ms");
                }

                // When no host responds, bestUrl stays empty and the current storage URLs are
                // kept.
                if (!isEmpty(bestUrl)) {
                    URLBuilder.STORAGE_CONF1 = bestUrl.concat("/ringstorage/");
                    URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
                    Utils.LOG("Best Url: " + URLBuilder.STORAGE_FAILED);
                }

                String serverConf = commonInfo.getCheckServer();
                bestUrl = "";
                List<String> serOtherUrls = getServers(country, serverConf);
                if (serOtherUrls.size() == 1) {
                    bestUrl = serOtherUrls.get(0);
                } else if (serOtherUrls.size() > 1) {
                    String errorSV = "";
                    timeTemp = 100000;
                    timeStart = System.currentTimeMillis();
                    bestUrl = "";
                    for (String url : serOtherUrls) {
                        long time = DownService.timeToGetFile(url.concat("/ringtonegz/check.txt"));
                        if (time == -1) {
                            errorSV += "," + url;
                            continue;
                        }
                        if (time < timeTemp) {
                            timeTemp = time;
                            bestUrl = url;
                        }
                    }
                    Utils.LOG("errorSV: " + errorSV);
                    Utils.LOG("All time SV: " + (System.currentTimeMillis() - timeStart) + "ms");

                }

                // The server pick is separate from the storage pick; with no usable host,
                // SERVER_FAILED is left as it was.
                if (!isEmpty(bestUrl)) {
                    URLBuilder.SERVER_FAILED = bestUrl + "/ringtonegz/rest/";
                    Utils.LOG("Best SV: " + URLBuilder.SERVER_FAILED);
                }
            }
        }).start();

    }

    public static int getPlayCounter() {
        return playCounter;
    }

    public static void resetPlayCounter() {
        Utils.playCounter = 1;
    }

    public static void upPlayCounter() {
        Utils.playCounter++;
    }

    public static class Action {
        public final static String UpdateListView = "UpdateListView";
    }

    public static boolean isEmpty(String str) {
        return (str == null || str.trim().isEmpty());
    }

    public static boolean isEmailValid(String email) {
        if (isEmpty(email)) return false;
        Matcher matcher = Utils.EMAIL_PATTERN.matcher(email);
        return matcher.matches();
    }

    /**
     * Sorts by getIndex, either ascending or, when built with false, descending.
     */
    public static class ComparatorRingtone implements Comparator<Ringtone> {
        private boolean isASC = true;

        public ComparatorRingtone(boolean asc) {
            isASC = asc;
        }

        @Override
        public int compare(Ringtone o1, Ringtone o2) throws ClassCastException {
            if (isASC) {
                return o1.getIndex().compareTo(o2.getIndex());
            }

            return o2.getIndex().compareTo(o1.getIndex());
        }
    }

    /**
     * The list is filled by an instance initializer inside an anonymous ArrayList subclass, which
     * is why it has a serialVersionUID.
     */
    public static List<Integer> viewBoldIds = new ArrayList<Integer>() {
        private static final long serialVersionUID = 1L;

        {
            add(R.id.home_action);
            add(R.id.new_ring_action);
            add(R.id.down_action);
            add(R.id.moreapp_action);

        }
    };

    /**
     * After this, the next call to each loader reads its list again; commonInfo and the URLBuilder
     * fields are left unchanged.
     */
    public static void clearCache() {
        Utils.defaultOfflineRingtones = null;
        Utils.defaultOnlineRingtones = null;
        Utils.downloadRingtones = null;
    }
}
