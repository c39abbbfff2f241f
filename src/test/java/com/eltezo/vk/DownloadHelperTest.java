/*
 * Runs DownloadHelper through a full download cycle under Robolectric. Each download enqueues a
 * request on the shadowed DownloadManager. The test then writes the file where that request points
 * and broadcasts the completion, as the platform would. Listing, size reporting, removal, clearing
 * and switching folders are checked against those files. The custom request shadow lets a
 * destination sit in any folder under external storage, which the folder-switching steps need.
 */
package com.eltezo.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.eltezo.models.SongDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyStorageRequest.class)
public class DownloadHelperTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Records each enqueued request. The download helper below reads request n and broadcasts id
     * n, so it relies on requests being numbered from 0 in enqueue order.
     */
    private final ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));

    // The receiver flag and the maps of DownloadHelper outlive a test, and the receiver stays on
    // the first test's context, so every download happens in this one method.
    @Test
    public void downloadedTracksAreListedSizedRemovedAndCleared() throws Exception {
        String folder = Environment.getExternalStorageDirectory() + "/Music/VkMusic";
        assertEquals(folder, DownloadHelper.getDownloadDirectory(context));

        // Artist "AC/DC" and title "Back: In Black" must give the file "ACDC - Back In Black.mp3",
        // so the name drops '/' and ':' and joins the two with " - ".
        SongDetail song = new SongDetail("77", 0, "AC/DC", "Back: In Black", "https://music.example/77.mp3", "Back: In Black", "255");
        File file = download(song, 0, 2000);
        assertEquals(folder + "/ACDC - Back In Black.mp3", file.getPath());
        assertEquals("https://music.example/77.mp3", shadowOf(downloads.getRequest(0)).getUri().toString());
        File big = download(new SongDetail("78", 0, "Kino", "Gruppa krovi", "https://music.example/78.mp3", "", "286"), 1, 2 * 1024 * 1024);

        List<SongDetail> saved = DownloadHelper.getListOfSavedMusic(context);
        assertEquals(2, saved.size());
        // Saved entries carry the song id with "saved" appended, and their order is not assumed.
        SongDetail track = saved.get(0).id.equals("77saved") ? saved.get(0) : saved.get(1);
        assertEquals("AC/DC", track.artist);
        assertEquals("Back: In Black", track.title);
        assertEquals("255", track.duration);
        assertEquals(file.getPath(), track.path);

        // The no-argument listing uses the context stored by setContext, so it must throw while
        // that is null.
        DownloadHelper.setContext(null);
        assertThrows(IllegalStateException.class, DownloadHelper::getListOfSavedMusic);
        DownloadHelper.setContext(context);
        assertEquals(2, DownloadHelper.getListOfSavedMusic().size());

        // Asking again for a track already on disk must show the toast and enqueue nothing, so the
        // request count stays at 2.
        DownloadHelper.download(song, context);
        assertEquals("Уже скачано", ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads.getRequestCount());

        // 2000 plus 2097152 bytes report "2 Mb". After removal, the 2000 bytes alone report "1
        // Kb", so both sizes are expected to round down.
        assertEquals("2 Mb", DownloadHelper.calculateSpace(context));

        // Only the "<id>saved" form removes a file, and removing it also drops its metadata.
        DownloadHelper.removeFile(context, "saved78");
        assertTrue(big.exists());
        DownloadHelper.removeFile(context, "78saved");
        assertFalse(big.exists());
        assertNull(DownloadHelper.getMetadata(context, big.getName()));
        assertEquals("1 Kb", DownloadHelper.calculateSpace(context));

        File stray = write(new File(folder, "stray.mp3"), 10);
        File cover = write(new File(folder, "cover.jpg"), 10);
        // Clearing deletes only tracked downloads, so an untracked mp3 and a jpg in the same
        // folder survive.
        DownloadHelper.clearDownloadFolder(context);
        assertFalse(file.exists());
        assertTrue(stray.exists());
        assertTrue(cover.exists());
        assertTrue(DownloadHelper.getListOfSavedMusic(context).isEmpty());
        assertEquals("0 Kb", DownloadHelper.calculateSpace(context));

        File other = new File(Environment.getExternalStorageDirectory(), "Download/Other");
        // After the folder changes, request 2 lands in the new folder under the same file name,
        // and the listing reports the new path.
        DownloadHelper.setDownloadDirectory(context, other.getPath());
        File moved = download(song, 2, 10);
        assertEquals(new File(other, file.getName()), moved);
        saved = DownloadHelper.getListOfSavedMusic(context);
        assertEquals(1, saved.size());
        assertEquals(moved.getPath(), saved.get(0).path);

        // A completion for an id the maps don't hold, as after a restart, is passed over.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DownloadHelper.getListOfSavedMusic(context).size());

        // A folder outside the external storage root, such as a second card, gets the file itself.
        File card = new File(context.getFilesDir(), "sdcard1/Music");
        DownloadHelper.setDownloadDirectory(context, card.getPath());
        // Request 3 must end in that folder, and the repeated song still leaves a single saved
        // entry.
        assertEquals(new File(card, file.getName()), download(song, 3, 10));
        assertEquals(1, DownloadHelper.getListOfSavedMusic(context).size());
    }

    /** Does the platform's part: the file arrives at the request's destination, then the broadcast. */
    private File download(SongDetail song, long id, int bytes) throws IOException {
        DownloadHelper.download(song, context);
        // The file is written before the completion broadcast, the same order the platform uses.
        File file = write(new File(shadowOf(downloads.getRequest(id)).getDestination().getPath()), bytes);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    private static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }
}
