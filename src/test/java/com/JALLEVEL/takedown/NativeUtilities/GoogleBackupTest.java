/*
 * Drives GoogleBackup under Robolectric, both as the plug-in object that game-side calls reach and
 * as the backup agent that Android calls. It checks what GoogleBackup hands the backup service,
 * what it writes to disk and what it prints. Each test works on real files under the activity's
 * files folder and external storage. The helpers open state files as read-write descriptors,
 * collect entities from a BackupDataOutput shadow, and decode state files as UTF name and long
 * time pairs. Some tests use an instance made from the activity and others an agent built by
 * Robolectric, and only the first is expected to print a restore notice.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class GoogleBackupTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File filesDir = activity.getFilesDir();
    private final File defaultDir = new File(filesDir, "Default");
    /**
     * filesDir is an absolute path, so this nests the whole files path under external storage's
     * Android folder; the tests expect GoogleBackup to look here for a Default folder.
     */
    private final File externalApp = new File(Environment.getExternalStorageDirectory(), "Android/" + filesDir);

    @Test
    public void backupFileAndRequestTellTheBackupManagerAndSkipEmptyNames() throws Exception
    {
        GoogleBackup backup = new GoogleBackup(activity);
        File save = write(new File(filesDir, "slot.sav"), "gold");
        // Empty or null keys and empty or null paths are all expected to be ignored, so the backup
        // that follows them sends no entities.
        backup.BackupFile("", save.getPath());
        backup.BackupFile(null, save.getPath());
        backup.BackupFile("empty", "");
        backup.BackupFile("null", null);
        assertTrue(backup(backup, null).isEmpty());

        backup.BackupFile("slot", save.getPath());
        // Only the registered slot is expected in the backup, and RequestFileBackup must flag the
        // data as changed with the BackupManager.
        backup.RequestFileBackup();
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
        assertEquals(List.of("slot"), keys(backup(backup, null)));
    }

    @Test
    public void onBackupSendsNewAndChangedFilesAndDeletesVanishedOnes() throws Exception
    {
        write(new File(defaultDir, "a"), "1");
        File b = write(new File(defaultDir, "b"), "2");
        File c = write(new File(defaultDir, "c"), "3");
        GoogleBackup agent = agent();
        File state = new File(filesDir, "state");
        // A null old state means a first backup, so every file in Default is sent, in the order a,
        // b, c.
        assertEquals(List.of("a", "b", "c"), keys(backup(agent, null, state)));

        // The timestamp is pushed ten seconds ahead so that b counts as changed even if the
        // rewrite lands within the file system's timestamp granularity.
        write(b, "22").setLastModified(b.lastModified() + 10000);
        c.delete();
        File next = new File(filesDir, "next");
        List<BackupDataEntity> sent = backup(agent, state, next);
        assertEquals(List.of("b", "c"), keys(sent));
        assertArrayEquals("22".getBytes(), sent.get(0).data());
        // A data size of -1 is a deletion entity, sent for c because c was in the old state but no
        // longer exists.
        assertEquals(-1, sent.get(1).dataSize());
        // The new state keeps only the files that still exist, each with its last-modified time;
        // the unchanged a is recorded there but not resent.
        assertEquals(Map.of("a", new File(defaultDir, "a").lastModified(), "b", b.lastModified()), readState(next));
    }

    @Test
    public void onCreateFallsBackToTheExternalFolderOnlyWithoutDefault() throws Exception
    {
        write(new File(externalApp, "Default/ext"), "x");
        // With no files/Default folder, a freshly created agent backs up the external copy's
        // Default folder instead.
        assertEquals(List.of("ext"), keys(backup(agent(), null)));
        defaultDir.mkdirs();
        // Once files/Default exists, even empty, it is used instead of the external folder, so
        // nothing is sent.
        assertTrue(backup(agent(), null).isEmpty());
    }

    @Test
    public void onRestoreWritesBothFoldersAndTellsUnityOnlyWithAnActivity() throws Exception
    {
        // The external folder is made first; the second half of the test checks that a missing
        // external folder is not created.
        externalApp.mkdirs();
        File state = new File(filesDir, "state");
        String told = restore(new GoogleBackup(activity), state);
        assertEquals("abc", read(new File(defaultDir, "s1")));
        assertEquals("abc", read(new File(externalApp, "Default/s1")));
        // Restored entries are recorded with a time of 0, not with the written file's modification
        // time.
        assertEquals(Map.of("s1", 0L), readState(state));
        assertTrue(told.contains("GoogleBackupInterface, OnFileRestore, s1"));

        assertTrue(new File(externalApp, "Default/s1").delete() && new File(externalApp, "Default").delete() && externalApp.delete());
        // The agent built by Robolectric prints nothing and does not recreate the deleted external
        // folder.
        assertEquals("", restore(agent(), state));
        assertFalse(externalApp.exists());
    }

    @Test
    public void setDataDirectoryCopiesRestoredFilesOnlyIntoAMissingExternalFolder() throws Exception
    {
        write(new File(defaultDir, "s1"), "abc");
        GoogleBackup backup = new GoogleBackup(activity);
        File existing = new File(Environment.getExternalStorageDirectory(), "Existing");
        existing.mkdirs();
        File outside = new File(filesDir, "Outside");
        File fresh = new File(Environment.getExternalStorageDirectory(), "Saves");
        // Of the three targets, only the one that lies under external storage and does not yet
        // exist is expected to receive copies of the Default files.
        backup.SetDataDirectory(existing.getPath());
        backup.SetDataDirectory(outside.getPath());
        backup.SetDataDirectory(fresh.getPath());
        assertEquals(0, existing.list().length);
        assertFalse(outside.exists());
        assertEquals("abc", read(new File(fresh, "s1")));
    }

    private GoogleBackup agent()
    {
        // Constructs the agent through its no-argument constructor and runs onCreate, as the
        // backup service would.
        return Robolectric.buildBackupAgent(GoogleBackup.class).create().get();
    }

    private List<BackupDataEntity> backup(GoogleBackup agent, File oldState) throws Exception
    {
        // Callers that don't check the new state have it written to a throwaway file.
        return backup(agent, oldState, new File(filesDir, "ignored"));
    }

    private List<BackupDataEntity> backup(GoogleBackup agent, File oldState, File newState) throws Exception
    {
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // A null resource is allowed in try-with-resources and is simply not closed, which lets
        // the first-backup case pass null as the old state.
        try(ParcelFileDescriptor old = oldState == null ? null : open(oldState); ParcelFileDescriptor state = open(newState))
        {
            agent.onBackup(old, output, state);
        }
        return shadowOf(output).getEntities();
    }

    /** Restores one entity "s1" and returns what was printed, where the Unity stand-in prints. */
    private String restore(GoogleBackup agent, File state) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try(ParcelFileDescriptor descriptor = open(state))
        {
            // 3 is the app version code passed to onRestore; the single entity has key s1 and the
            // bytes of abc.
            agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("s1", "abc")).build(), 3, descriptor);
        }
        finally
        {
            // Restoring System.out in finally keeps a failed restore from leaving output captured
            // for later tests.
            System.setOut(out);
        }
        return printed.toString();
    }

    private static List<String> keys(List<BackupDataEntity> entities)
    {
        List<String> keys = new ArrayList<>();
        entities.forEach(entity -> keys.add(entity.key()));
        return keys;
    }

    private static Map<String, Long> readState(File state) throws Exception
    {
        Map<String, Long> records = new TreeMap<>();
        try(DataInputStream in = new DataInputStream(new FileInputStream(state)))
        {
            // The state is a run of writeUTF name and writeLong time pairs, read until the stream
            // has no bytes left.
            while(in.available() > 0)
            {
                records.put(in.readUTF(), in.readLong());
            }
        }
        return records;
    }

    private static ParcelFileDescriptor open(File file) throws Exception
    {
        // MODE_CREATE makes the file if it is missing, so new state files need no setup.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    private static File write(File file, String content) throws Exception
    {
        // Parent folders are created so that saves can be written into Default or the external
        // copy before either exists.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
