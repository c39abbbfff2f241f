/*
 * Downloads tracks with the Android DownloadManager into a folder stored in the "downloads"
 * SharedPreferences. When a download completes, it saves a JSON metadata record for the track
 * under its file name in the same preferences. Listing, deleting, clearing and sizing all scan
 * that folder for ".mp3" files and act only on files that have a metadata record. The class is
 * entirely static: two maps keyed by download id carry each track from enqueue to the completion
 * receiver, which is registered once on the first download. The no-argument getListOfSavedMusic
 * needs setContext to be called first.
 */
package com.eltezo.vk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.eltezo.models.SongDetail;
import com.eltezo.utility.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
    private static final String TAG = LogHelper.makeLogTag(DownloadHelper.class);
    public final static String DOWNLOAD_SETTINGS = "downloads";
    public final static String DOWNLOAD_DIRECTORY = "download_directory";
    private static final String DEFAULT_DIRECTORY = "Music/VkMusic";
    private static final String META_MEDIA_ID = "media_id";
    private static final String META_TITLE = "title";
    private static final String META_ARTIST = "artist";
    private static final String META_DURATION = "duration";
    private static final String META_SOURCE = "path";

    private static final int adInterval = 3;
    /**
     * Incremented on every download call, including calls rejected as already downloaded, because
     * showAd runs before the existence check.
     */
    private static int adCount = 0;
    /**
     * Used only by the no-argument getListOfSavedMusic, which throws if this is still null.
     */
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    // Counts downloads; nothing is shown on the interval.
    private static void showAd(Context context) {
        adCount++;
        if (adCount % adInterval == 0) {
        }
    }

    private static HashMap<Long, String> filenames = new HashMap<>();
    private static HashMap<Long, SongDetail> items = new HashMap<>();

    /**
     * Builds the name "Artist - Title.mp3" with ':' and '/' stripped, so artist "AC/DC" and title
     * "Live: One" become "ACDC - Live One.mp3". If that name already exists in the folder, it
     * shows a short "already downloaded" toast and enqueues nothing.
     */
    public static void download(SongDetail item, Context context) {
        showAd(context);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.path));
        String filename = escapeStringAsFilename(item.artist + " - " + item.title + ".mp3");

        // Only the disk is checked, so a same-named file without metadata also blocks the
        // download.
        if (containsFilename(context, filename)) {
            Toast.makeText(context, "Уже скачано", Toast.LENGTH_SHORT).show();
            return;
        }

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String external = Environment.getExternalStorageDirectory().toString();
        String dir = getDownloadDirectory(context);
        Log.d(TAG,"external: "+external);
        Log.d(TAG,"download dir: "+dir);

        // When the stored folder lies under the external storage root, the root is stripped to get
        // the relative directory that setDestinationInExternalPublicDir expects. For example,
        // "/storage/emulated/0/Music/VkMusic" with root "/storage/emulated/0" becomes
        // "/Music/VkMusic".
        if(dir.contains(external)){
            Log.d(TAG,"download dir contains external public dir");
            dir = dir.replace(external, "");
            Log.d(TAG,"download dir res: "+dir);

            request.setDestinationInExternalPublicDir(dir, filename);
        } else {
            // A folder outside that root, such as a second card, is given as the file itself.
            request.setDestinationUri(Uri.fromFile(new File(dir, filename)));
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);

        // Both maps are keyed by the DownloadManager id so the completion broadcast can find the
        // file name and track again. The broadcast removes them.
        filenames.put(downloadId, filename);
        items.put(downloadId, item);

        // The flag keeps this to one receiver per process, bound to the context passed on the
        // first call; it is never unregistered here.
        if (!receiverRegistered) {
            receiverRegistered = true;
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // An id not in the maps, such as one enqueued before a restart, is passed over.
                    if (items.containsKey(id)) {
                        // Both entries are removed as they are read, so each id's metadata is
                        // written once and the maps shrink as downloads finish.
                        createMetadata(context, filenames.remove(id), items.remove(id));
                    }
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private static boolean receiverRegistered = false;

    /**
     * Returns the stored folder, or the external storage root plus "/Music/VkMusic". The path has
     * no trailing slash, so every caller appends "/" before a file name.
     */
    public static String getDownloadDirectory(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, context.MODE_PRIVATE);
        return sPref.getString(DOWNLOAD_DIRECTORY, Environment.getExternalStorageDirectory() + "/" + DEFAULT_DIRECTORY);
    }

    /**
     * The change is written synchronously with commit. Files already downloaded stay where they
     * are, and later scans look only in the new folder.
     */
    public static void setDownloadDirectory(Context context, String s) {
        SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(DOWNLOAD_DIRECTORY, s);
        ed.commit();
    }

    /**
     * The record is stored under the bare file name in the same preferences file that holds the
     * folder setting. Its path field uses the folder as it is set when the download completes, not
     * when it was enqueued.
     */
    private static void createMetadata(Context context, String filename, SongDetail item) {
        JSONObject json = new JSONObject();
        try {
            json.put(META_TITLE, item.title);
            json.put(META_ARTIST, item.artist);
            json.put(META_DURATION, item.duration);
            // The "saved" suffix, for example "123_456" becoming "123_456saved", is what
            // removeFile checks before searching for a file.
            json.put(META_MEDIA_ID, item.id + "saved");
            json.put(META_SOURCE, getDownloadDirectory(context) + "/" + filename);
            Log.d(TAG, "abs path: " + getDownloadDirectory(context) + "/" + filename);

            SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(filename, json.toString());
            ed.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no record exists for the name and when the stored string fails to
     * parse as JSON.
     */
    public static JSONObject getMetadata(Context context, String filename) {
        SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, context.MODE_PRIVATE);
        try {
            if (sPref.contains(filename)) {
                return new JSONObject(sPref.getString(filename, ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void removeMetadata(Context context, String filename) {
        SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.remove(filename);
        ed.commit();
    }

    public static boolean containsFilename(Context context, String filename) {
        String path = getDownloadDirectory(context) + "/" + filename;
        Log.d(TAG, "contains? " + path);
        File file = new File(path);
        return file.exists();
    }


    /**
     * Cuts at the last dot only if some dot appears after the first character: "song.mp3" gives
     * "song", but ".mp3" is returned unchanged.
     */
    private static String removeExtension(String s) {
        return s.indexOf(".") > 0 ? s.substring(0, s.lastIndexOf(".")) : s;
    }

    public static ArrayList<SongDetail> getListOfSavedMusic() {
        if (sContext == null) {
            throw new IllegalStateException("Download Helper sContext not initialized");
        }

        return getListOfSavedMusic(sContext);
    }

    /**
     * A missing or unreadable folder makes listFiles return null, which yields an empty list. The
     * track order follows listFiles, and files without a record are skipped.
     */
    public static ArrayList<SongDetail> getListOfSavedMusic(Context context) {
        Log.d(TAG, "getListOfSavedMusic");
        ArrayList<SongDetail> tracks = new ArrayList<>();
        try {
            String path = getDownloadDirectory(context) + "/";
            Log.d("Files", "Path: " + path);
            File f = new File(path);
            File file[] = f.listFiles();
            if (file == null) {
                return tracks;
            }
            Log.d("Files", "Size: " + file.length);
            for (int i = 0; i < file.length; i++) {
                if (file[i].getPath().endsWith(".mp3")) {
                    JSONObject metaJson = getMetadata(context, file[i].getName());
                    if (metaJson != null) {
                        // A record missing any field makes buildFromJSON throw, and the rethrown
                        // RuntimeException aborts the whole listing rather than skipping that one
                        // file.
                        tracks.add(buildFromJSON(metaJson));
                    }
                    Log.d("Files", "FileName:" + file[i].getName());
                }
            }


        } catch (JSONException e) {
            LogHelper.e(TAG, e, "Could not retrieve music list while searching");
            throw new RuntimeException("Could not retrieve music list", e);
        }

        return tracks;
    }

    // Only ids ending with the "saved" marker belong to downloaded files.
    public static void removeFile(Context context, String mediaId) {
        String savedMarker = "saved";
        if (mediaId.contains(savedMarker)) {
            Log.d(TAG, "contains saved " + mediaId.lastIndexOf(savedMarker) + ":" + (mediaId.length() - savedMarker.length()));
            // Requires the marker to be at the very end: for "1saved", lastIndexOf gives 1 and 6 -
            // 5 is 1, so it matches, while "savedX" fails.
            if (mediaId.lastIndexOf(savedMarker) == mediaId.length() - savedMarker.length()) {
                try {
                    String path = getDownloadDirectory(context) + "/";
                    Log.d("Files", "Path: " + path);
                    File f = new File(path);
                    File file[] = f.listFiles();
                    if (file == null) {
                        return;
                    }
                    Log.d("Files", "Size: " + file.length);
                    for (int i = 0; i < file.length; i++) {
                        if (file[i].getPath().endsWith(".mp3")) {
                            JSONObject metaJson = getMetadata(context, file[i].getName());
                            if (metaJson != null) {
                                Log.d(TAG, metaJson.getString(META_MEDIA_ID) + ".equals " + mediaId);
                                // Only the first file whose record has this id is handled: its
                                // record is removed first, then the file, and the result of delete
                                // is not checked.
                                if (metaJson.getString(META_MEDIA_ID).equals(mediaId)) {
                                    removeMetadata(context, file[i].getName());
                                    Log.d(TAG, "delete file: " + file[i].getName());
                                    file[i].delete();
                                    return;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    LogHelper.e(TAG, e, "Could not retrieve music list while searching");
                    throw new RuntimeException("Could not retrieve music list", e);
                }
            }
        }
    }

    /**
     * Deletes only ".mp3" files that have a record. Other files, and records whose files are
     * already gone, are left in place.
     */
    public static void clearDownloadFolder(Context context) {
        Log.d(TAG, "clearing download folder");
        String path = getDownloadDirectory(context) + "/";
        Log.d("Files", "Path: " + path);
        File f = new File(path);
        File file[] = f.listFiles();
        if (file != null) {
            Log.d("Files", "Size: " + file.length);
            for (int i = 0; i < file.length; i++) {
                if (file[i].getPath().endsWith(".mp3")) {
                    JSONObject metaJson = getMetadata(context, file[i].getName());
                    if (metaJson != null) {
                        removeMetadata(context, file[i].getName());
                        Log.d(TAG, "delete file: " + file[i].getName());
                        file[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Sums the byte sizes of ".mp3" files that have a record, so untracked files in the folder are
     * not counted.
     */
    public static String calculateSpace(Context context) {
        Log.d(TAG, "calculating space");
        String path = getDownloadDirectory(context) + "/";
        Log.d("Files", "Path: " + path);
        File f = new File(path);
        File file[] = f.listFiles();
        if (file == null) {
            return getReadableFolderSize(0);
        }
        long totalSize = 0;
        Log.d("Files", "Size: " + file.length);
        for (int i = 0; i < file.length; i++) {
            if (file[i].getPath().endsWith(".mp3")) {
                JSONObject metaJson = getMetadata(context, file[i].getName());
                if (metaJson != null) {
                    totalSize += getFolderSize(file[i]);
                }
            }
        }
        return getReadableFolderSize(totalSize);
    }

    /**
     * Uses integer division, which truncates: 1,572,864 bytes gives 1536 Kb and then "1 Mb", while
     * 500,000 bytes gives "488 Kb".
     */
    private static String getReadableFolderSize(long size) {
        size = size / 1024;
        String value;
        if (size >= 1024) {
            value = size / 1024 + " Mb";
        } else {
            value = size + " Kb";
        }

        return value;
    }

    /**
     * Recurses into directories and returns a plain file's length. The download scans only ever
     * pass plain ".mp3" files here.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();

        }
        return size;
    }

    /**
     * Reads the duration as an int and converts it back to a string. The constructor gets the id,
     * 0, artist, title, stored path, the title again and that duration.
     */
    private static SongDetail buildFromJSON(JSONObject json) throws JSONException {
        String title = json.getString(META_TITLE);
        String artist = json.getString(META_ARTIST);

        String source = json.getString(META_SOURCE);
        int duration = json.getInt(META_DURATION);

        LogHelper.d(TAG, "Found music track: ", json);
        String id = json.getString(META_MEDIA_ID);
        return new SongDetail(id,0,artist,title,source,title, String.valueOf(duration));
    }
    /**
     * Removes only ':' and '/'; every other character is kept as it is.
     */
    public static String escapeStringAsFilename(String string){
        return string.replace(":", "").replace("/", "");
    }
}
