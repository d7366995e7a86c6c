/*
 * Reads the app's bundled default data. A zip in the raw resources is unpacked once into the cache
 * "files" folder, and later calls read those text files line by line. Each call picks the line or
 * JSON rows that match the user's country code, which is taken upper-cased from RingPreferences.
 * Ringtone lists come from "topnew.d" and "topdown.d", keywords from "statistic.d", and Notify
 * objects from "notification.d" and "collection.d". Each lookup falls back to the "OT" entries
 * when the country has none, and notification lookups first try a country that shares data through
 * dataCountries. Until the data is unpacked, reads fail inside loadDefaultData and yield empty
 * lists.
 */
package com.brinerex.sms_free.defaultdata;

import android.content.Context;
import android.os.Build;

import com.brinerex.sms_free.MainApplication;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.model.Notify;
import com.brinerex.sms_free.model.Ringtone;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DefaultRingtoneLoader {
    private static String TAG = "DefaultRingtoneLoader";
    private static int UNZIP_BUFFER = 2048;

    /**
     * Uses "topnew.d" as the marker that unpacking already happened. If it is missing, every
     * archive entry is extracted again; if it exists, nothing is checked or refreshed.
     */
    public static void initializationDataManager(Context context) {
        File path = Utils.buildPath(context.getCacheDir(), "files");
        File file = new File(path, "topnew.d");
        if (!file.exists()) {
            unzipDataFile(context);
        }
    }

    /**
     * Returns the file's lines, or an empty list after logging when reading fails for any reason,
     * such as the file not being unpacked yet. A null context falls back to the application
     * context.
     */
    private static List<String> loadDefaultData(Context context, String location) {
        List list = new ArrayList();
        try {
            Context ctx = context == null ? MainApplication.getInstance().getApplicationContext() : context;
            File path = Utils.buildPath(ctx.getCacheDir(), "files");
            File file = new File(path, location);
            // Files.readAllLines needs API 26 (O), so older devices go through Utils.readAllLines
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Files.readAllLines(file.toPath(), Charset.defaultCharset());
            }
            return Utils.readAllLines(new FileInputStream(file));
        } catch (Exception ex) {
            Utils.LOG(ex, TAG, "loadDefaultData Error: " + location);
            return list;
        }
    }

    /**
     * Keeps the text of the last "OT:" line while scanning and returns at the first line that
     * starts with the country code. The "OT" keywords are used only when no such line exists.
     */
    public static List<Ringtone> loadDefaultKeywords(Context context) {
        String country = RingPreferences.getInstance().getCountry().toUpperCase();

        List<Ringtone> list = new ArrayList();
        List<String> rows = loadDefaultData(context, "statistic.d");
        String otData = "";
        for (String line : rows) {
            if (line.startsWith("OT:")) {
                otData = line.replace("OT:", "");
            }
            if (line.startsWith(country)) {
                return getKeywords(line, country);
            }
        }
        list = getKeywords(otData, "OT");
        return list;
    }

    /**
     * Strips every "country:" prefix, then splits on commas and trims each piece, so "VN: a, b"
     * with country "VN" gives keywords "a" and "b". Each keyword becomes a Ringtone whose first
     * and third fields are empty.
     */
    public static List<Ringtone> getKeywords(String data, String country) {
        List<Ringtone> list = new ArrayList();
        data = data.replace(country + ":", "");
        String[] array = data.split(",");
        for (String str : array) {
            Ringtone ringtone = Ringtone.newRingtone("", str.trim(), "");
            list.add(ringtone);
        }

        return list;
    }

    public static List<Ringtone> loadDefaultRingtonesTopnew(Context context) {
        return loadDefaultRingtones(context, "topnew" + ".d");
    }

    public static List<Ringtone> loadDefaultRingtonesTopDown(Context context) {
        return loadDefaultRingtones(context, "topdown" + ".d");
    }

    /**
     * Same scan as loadDefaultKeywords, but the "OT:" line is parsed as soon as it is seen. A
     * later country line replaces that result by returning at once; with neither line, the list
     * stays empty.
     */
    private static List<Ringtone> loadDefaultRingtones(Context context, String location) {
        String country = RingPreferences.getInstance().getCountry().toUpperCase();

        List<Ringtone> list = new ArrayList();
        List<String> rows = loadDefaultData(context, location);
        String otData = "";
        for (String line : rows) {
            if (line.startsWith("OT:")) {
                otData = line.replace("OT:", "");
                list = convertDefaultInputToRingtones(otData);
            }
            if (line.startsWith(country)) {
                String data = line.replace(country + ":", "");
                return convertDefaultInputToRingtones(data);
            }
        }
        return list;
    }

    // Entries are separated by ';', the three fields of an entry by '|'.
    private static List<Ringtone> convertDefaultInputToRingtones(String data) {
        List<Ringtone> list = new ArrayList();
        String[] input = data.split(";");
        for (String str : input) {
            // Pipes become semicolons so that one split yields the fields of an entry.
            str = str.replace("|", ";");
            String[] array = str.split(";");
            // Entries without exactly three fields are dropped, so "a|b|c;d|e" yields one
            // Ringtone. Because split discards trailing empty strings, "a|b|" has only two fields
            // and is dropped too.
            if (array.length == 3) {
                Ringtone ringtone = Ringtone.newRingtone(array[0], array[1], array[2]);
                list.add(ringtone);
            }
        }
        return list;
    }

    /**
     * Tries the user's country, then its sharing country if that differs, then "OT". For "BR" that
     * is "BR", "TP", "OT"; "TW" maps to itself, so its second step is skipped.
     */
    public static List<Notify> loadDefaultNotifications(Context context) {
        String country = RingPreferences.getInstance().getCountry().toUpperCase();
        String otherCountry = getSecondCountry(country);
        List<Notify> list = new ArrayList();
        List<String> rows = loadDefaultData(context, "notification.d");
        list = loadNtf(country, rows);
        if (list.isEmpty() && !otherCountry.equals(country)) {
            list = loadNtf(otherCountry, rows);
        }
        if (list.isEmpty()) {
            list = loadNtf("OT", rows);
        }
        return list;
    }

    /**
     * Matches any line that contains the code in double quotes, such as "BR" with its quotes. Each
     * matching line is parsed by Gson as one Notify, and a parse error is not caught here.
     */
    private static List<Notify> loadNtf(String country, List<String> input) {
        List<Notify> results = new ArrayList();
        for (String str : input) {
            if (str.contains("\"" + country + "\"")) {
                Notify notify = new Gson().fromJson(str, Notify.getType());
                results.add(notify);
            }
        }
        return results;
    }

    /**
     * Maps a data country to a comma-separated list of countries that fall back to it; for
     * example, "MX" falls back to "ES".
     */
    private static Map<String, String> dataCountries = new HashMap();

    static {
        dataCountries.put("TW", ",CN,HK,");
        dataCountries.put("TP", ",BR,AO,");
        dataCountries.put("ES", ",AR,CO,CR,MX,PA,UY,EC,");
        dataCountries.put("NL", ",BE,");
    }

    // Returns the country whose data is shared with the given one, or the country itself.
    private static String getSecondCountry(String country) {
        // Scans the values with a plain substring test and returns the first key found, so "AO"
        // gives "TP". A code found in no list is returned unchanged.
        for (Map.Entry<String, String> entry : dataCountries.entrySet()) {
            if (entry.getValue().contains(country)) {
                return entry.getKey();
            }
        }
        return country;
    }

    /**
     * Uses the same three-step fallback as loadDefaultNotifications over "collection.d", but
     * returns only the first matching row, or null when no row matches even for "OT".
     */
    public static Notify loadCollectionNotification(Context context) {
        String country = RingPreferences.getInstance().getCountry().toUpperCase();
        String otherCountry = getSecondCountry(country);

        List<Notify> list = new ArrayList();
        List<String> rows = loadDefaultData(context, "collection.d");
        list = loadNtf(country, rows);
        if (list.isEmpty() && !otherCountry.equals(country)) {
            list = loadNtf(otherCountry, rows);
        }
        if (list.isEmpty()) {
            list = loadNtf("OT", rows);
        }
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Extracts every entry of R.raw.data into the cache "files" folder under its entry name,
     * overwriting existing files, in chunks of UNZIP_BUFFER (2048) bytes. Any failure is logged
     * and stops extraction, and files already written stay in place.
     */
    public static void unzipDataFile(Context context) {
        File outputDir = Utils.buildPath(context.getCacheDir(), "files");
        InputStream is = context.getResources().openRawResource(R.raw.data);
        ZipInputStream zis = null;
        try {
            String filename;
            zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                File fmd = new File(outputDir, filename);
                if (!fmd.exists())
                    fmd.createNewFile();
                try (FileOutputStream fout = new FileOutputStream(fmd);
                     BufferedOutputStream bufferOut = new BufferedOutputStream(fout)) {
                    byte[] buffer = new byte[UNZIP_BUFFER];
                    int count;
                    while ((count = zis.read(buffer, 0, UNZIP_BUFFER)) != -1) {
                        bufferOut.write(buffer, 0, count);
                    }
                    // Finishes the current entry before getNextEntry moves on to the following
                    // one.
                    zis.closeEntry();
                }
            }
            zis.close();
        } catch (Exception ex) {
            Utils.LOG(ex, TAG, "unzipDataFile Error");
            if (is != null) {
                try {
                    // Closing the zip stream closes the raw one under it too.
                    (zis != null ? zis : is).close();
                } catch (Exception e) {
                    Utils.LOG(e, TAG, "unzipDataFile Error");
                }
            }
        }
    }
}
