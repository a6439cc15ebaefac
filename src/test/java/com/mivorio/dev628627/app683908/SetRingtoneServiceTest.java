/*
 * Checks under Robolectric that the ringtone service turns an audio item into the device default
 * sound for a type and reports the outcome by broadcast. setSound builds the start intent from the
 * item, asset folder and type extras, runs the service's onHandleIntent, and returns the action of
 * the newest broadcast. The tests then read what the service left in RingtoneManager's defaults
 * and in MediaStore through the app's ContentResolver. Broadcasts pile up across calls within one
 * test, so each check looks only at the last one.
 */
package com.mivorio.dev628627.app683908;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Runs the service on one item, as the page starts it, and returns the action it broadcast. */
    private String setSound(String uri, AudioItem.TrackType trackType, int type) {
        AudioItem item = AudioItem.empty();
        item.uri = uri;
        item.title = "Sample";
        item.trackType = trackType;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER", "Audio207659")
                .putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread, not on an
        // IntentService worker, so the result broadcast is already recorded when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The shadow keeps every intent sent since the test began, and in the second test the list
        // grows with each call, so only the newest entry is the answer to this call.
        Intent last = sent.get(sent.size() - 1);
        // Every result broadcast, success or ERROR, must carry the default category.
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
        // The three arrays are parallel: index 0 pairs TYPE_RINGTONE with the IS_RINGTONE flag and
        // a RELATIVE_PATH starting with Ringtones, and the same holds for notification and alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < types.length; i++) {
            assertEquals("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET",
                    setSound("sample.mp3", AudioItem.TrackType.ASSET, types[i]));
            // The default for the type must point at a MediaStore row the service inserted, and
            // that row's flag, folder and title are checked.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), types[i]);
            Cursor row = resolver.query(sound, new String[]{flags[i], MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE}, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1).startsWith(folders[i]));
            assertEquals("Sample", row.getString(2));
            row.close();
            // Counting the bytes read back shows the asset was copied whole: the count must equal
            // the length of the asset under Audio207659, the folder named by the AUDIO_FOLDER
            // extra.
            InputStream in = resolver.openInputStream(sound);
            int size = 0;
            while (in.read() != -1) {
                size++;
            }
            assertEquals(RuntimeEnvironment.getApplication().getAssets().openFd("Audio207659/sample.mp3").getLength(), size);
            in.close();
        }
    }

    @Test
    public void downloadedFileIsUsedAndUnreadableItemsSendError() throws Exception {
        // A four-byte file in the cache directory is given to a WEB item as a file: URI, and the
        // service must accept it like any readable source.
        File download = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.mp3");
        FileOutputStream out = new FileOutputStream(download);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4});
        out.close();
        assertEquals("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET",
                setSound(Uri.fromFile(download).toString(), AudioItem.TrackType.WEB, RingtoneManager.TYPE_ALARM));

        int type = RingtoneManager.TYPE_NOTIFICATION;
        assertEquals("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR",
                setSound("missing.mp3", AudioItem.TrackType.ASSET, type));
        assertEquals("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR",
                setSound("http://127.0.0.1:9/not-downloaded.mp3", AudioItem.TrackType.WEB, type));
        // Neither failure may set the notification default, and no earlier call in this test set
        // that type, so it must still be null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type));
    }
}
