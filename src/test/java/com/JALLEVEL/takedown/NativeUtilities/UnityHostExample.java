package com.JALLEVEL.takedown.NativeUtilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start: plays Unity's part and Android's backup service around the plug-in, under Robolectric,
 * and prints each call with its result. Asserts nothing. Run it with
 * mvn -q test -Dtest=UnityHostExample -Dsaves=<folder of save files>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        // Unity's part: its activity, and the calls of its scripts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        NativeUtilities utilities = NativeUtilities.GetInstance();
        System.out.println("GetBundleVersion: " + utilities.GetBundleVersion());
        System.out.println("GetVersionInfo: " + utilities.GetVersionInfo());
        System.out.println("IsTelevisionDevice: " + utilities.IsTelevisionDevice());
        System.out.println("GetDeviceLanguage: " + utilities.GetDeviceLanguage());
        System.out.println("GetDeviceAPILevel: " + utilities.GetDeviceAPILevel());
        System.out.println("IsTouchInputSupported: " + utilities.IsTouchInputSupported());
        utilities.RequestAdvertisingIdentifier();
        System.out.println("RequestAdvertisingIdentifier: requested");
        for(int i = 0; i < 50 && utilities.GetAdvertisingIdentifier().isEmpty(); i++)
        {
            Thread.sleep(100);
        }
        System.out.println("GetAdvertisingIdentifier: " + utilities.GetAdvertisingIdentifier());
        System.out.println("SendAppToBackground: " + utilities.SendAppToBackground());

        // The game's saves, copied into files/Default/ and registered for backup.
        File defaultDir = new File(activity.getFilesDir(), "Default");
        defaultDir.mkdirs();
        GoogleBackup backup = GoogleBackup.GetInstance();
        for(File save : new File(System.getProperty("saves")).listFiles(File::isFile))
        {
            File copy = new File(defaultDir, save.getName());
            Files.copy(save.toPath(), copy.toPath());
            backup.BackupFile(save.getName(), copy.getPath());
            System.out.println("BackupFile(" + save.getName() + ", " + copy.getPath() + ")");
        }
        backup.RequestFileBackup();
        boolean changed = shadowOf(new BackupManager(activity)).isDataChanged();
        System.out.println("RequestFileBackup: data changed = " + changed);
        if(!changed)
        {
            return;
        }

        // Android's backup service: the agent that the manifest names, with an empty old state.
        File states = Files.createTempDirectory("backup-state").toFile();
        File oldState = new File(states, "old");
        oldState.createNewFile();
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        try(ParcelFileDescriptor old = open(oldState); ParcelFileDescriptor state = open(new File(states, "new")))
        {
            createAgent().onBackup(old, output, state);
        }
        List<BackupDataEntity> entities = shadowOf(output).getEntities();
        for(BackupDataEntity entity : entities)
        {
            System.out.println("onBackup entity: " + entity.key() + " (" + entity.dataSize() + " bytes)");
        }

        // A new device: the app's files are gone, and the backup service restores them.
        for(File file : defaultDir.listFiles())
        {
            file.delete();
        }
        defaultDir.delete();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        entities.forEach(input::addEntity);
        try(ParcelFileDescriptor state = open(new File(states, "restored")))
        {
            createAgent().onRestore(input.build(), 3, state);
        }
        System.out.println("onRestore: " + entities.size() + " entities");

        // The game moves its restored saves into its new data folder.
        File dataDir = new File(Environment.getExternalStorageDirectory(), "Saves");
        backup.SetDataDirectory(dataDir.getPath());
        System.out.println("SetDataDirectory(" + dataDir + ")");
        for(File file : dataDir.listFiles())
        {
            System.out.println("  " + file.getName() + ": " + new String(Files.readAllBytes(file.toPath())));
        }
    }

    /** Creates the backup agent by the name in the manifest, attached as Android attaches it. */
    private static BackupAgent createAgent() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        BackupAgent agent = (BackupAgent) Class.forName(name).getDeclaredConstructor().newInstance();
        return BackupAgentController.of(agent).create().get();
    }

    private static ParcelFileDescriptor open(File file) throws Exception
    {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
