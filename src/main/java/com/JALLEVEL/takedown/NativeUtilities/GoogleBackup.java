/*
 * Backs up app data files through the Android backup service and writes them back on restore, one
 * backup entity per file name. onCreate (from the files in a "Default" folder) and BackupFile
 * (from Unity) fill the shared mHelpers map of entity key to GoogleBackupFileHelper. onBackup
 * walks that map and uses the previous state file's key and modification-time pairs, so a file is
 * resent only when its time differs; it then writes the new pairs as the next state. onRestore
 * writes each entity into the internal "Default" folder, and also into an external one when the
 * app's external folder exists, then tells Unity the key. SetDataDirectory later copies restored
 * internal files into a new external data folder, and RequestFileBackup asks the system to
 * schedule a backup.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.Activity;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class GoogleBackup extends BackupAgent
{
    /**
     * Created lazily by GetInstance for calls from Unity; the object the system builds as the
     * backup agent comes from the default constructor and is a different instance.
     */
    private static GoogleBackup        instance = null;
    /**
     * Maps entity key to the helper that reads its file; as a TreeMap it hands keys not in the old
     * state to onBackup in sorted order.
     */
    TreeMap<String,GoogleBackupFileHelper> mHelpers = new TreeMap<String,GoogleBackupFileHelper>();
    /**
     * Null in the system-built agent, which makes GetCurrentContext fall back to the agent itself
     * and skips the Unity notification in onRestore.
     */
    private Activity mActivity;

    /**
     * Binds to Unity's current activity at the first call; later calls return that same object
     * even if the activity has since changed.
     */
    public static GoogleBackup GetInstance()
    {
        if(instance == null)
        {
            instance = new GoogleBackup(UnityPlayer.currentActivity);
        }
        return instance;
    }

    /**
     * The Android backup framework builds agents through this constructor, so mActivity stays null
     * here.
     */
    public GoogleBackup()
    {
        NativeUtilities.Log("HSHGoogleBackup", "Constructor called with default constructor.");
    }

    /**
     * The activity's application context drives BackupFile and RequestFileBackup; with a null
     * activity both methods do nothing.
     */
    public GoogleBackup(Activity currentActivity)
    {
        if(currentActivity != null)
        {
            NativeUtilities.Log("HSHGoogleBackup", "Constructor called with currentActivity = " + currentActivity);
            NativeUtilities.Log("HSHGoogleBackup", "Activity Context file directory: " + currentActivity.getApplicationContext().getFilesDir());
        }
        else
        {
            NativeUtilities.Log("HSHGoogleBackup", "Constructor called with null activity!");
        }

        mActivity = currentActivity;
    }
    
    /**
     * Acts only when the target directory is missing, its path contains the external storage root,
     * and restored data sits in the internal "Default" folder. It then creates the target and
     * copies each internal file into it under the same name. For example, an absent external
     * target with internal files "a" and "b" ends up created and holding copies of "a" and "b".
     */
    public void SetDataDirectory(String directory)
    {
        File dataPath = new File(directory);
        if(!dataPath.exists())
        {
            String externalLoc = Environment.getExternalStorageDirectory().getAbsolutePath();
            // An internal target path is left alone; only external paths are seeded from restored
            // data.
            if(directory.contains(externalLoc))
            {
                Context context = GetCurrentContext();
                File restorePath = new File(context.getFilesDir().getAbsolutePath() + "/Default/");
                // Without a restored internal folder there is nothing to copy, and the target is
                // not created either.
                if(restorePath.exists())
                {
                    if(!dataPath.mkdirs())
                    {
                        NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory failed to create destination directory: " + dataPath.getAbsolutePath());                                    
                    }
                    else
                    {
                        // Copy any existing files.
                        NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory copying restored data to: " + dataPath.getAbsolutePath());                                    
                        File[] files = restorePath.listFiles();
                        // listFiles gives null when the path is not a readable directory.
                        if(files != null)
                        {
                            for (int i = 0; i < files.length; i++)
                            {
                                File destination = new File(dataPath, files[i].getName());
                                try (FileInputStream inputStream = new FileInputStream(files[i]);
                                     FileOutputStream outputStream = new FileOutputStream(destination))
                                {
                                    // The buffer is sized from available(), and each file is
                                    // copied with one read and one write.
                                    byte[]           dataBuffer = new byte[inputStream.available()];

                                    // Transfer bytes from in to out
                                    inputStream.read(dataBuffer);
                                    outputStream.write(dataBuffer);
                                } 
                                catch(IOException e) 
                                {
                                    // A failed copy is logged and the loop goes on to the next
                                    // file.
                                    NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory failed to copy restored file: " + destination.getAbsolutePath());                                    
                                }
                            }
                        }
                    }
                }                
            }
        }
    }

    /**
     * Registers or replaces the helper for key fileName, but only with an activity present and
     * both strings non-empty. The key becomes the entity name in the backup and the file name
     * written on restore.
     */
    public void BackupFile(String fileName, String filePath)
    {
        if(mActivity != null)
        {
            if(fileName != null && !fileName.isEmpty())
            {            
                if(filePath != null && !filePath.isEmpty())
                {
                    NativeUtilities.Log("HSHGoogleBackup", "Add backup helper for file: " + filePath);
                    GoogleBackupFileHelper helper = new GoogleBackupFileHelper(mActivity.getApplicationContext(), filePath);
                    mHelpers.put(fileName, helper);
                }
            }
        }
    }

    /**
     * Only marks the data as changed; the copy itself happens later, when the system calls
     * onBackup.
     */
    public void RequestFileBackup()
    {
        if(mActivity != null)
        {
            NativeUtilities.Log("HSHGoogleBackup", "Requesting backup.");
            BackupManager bm = new BackupManager(mActivity.getApplicationContext());
            bm.dataChanged();
        }
    }

    /**
     * Prefers the activity's application context; with no activity, which is the case in the
     * system-built agent, the agent serves as the context itself.
     */
    private Context GetCurrentContext()
    {
        Context context = null;
        if(mActivity != null)
        {
            context = mActivity.getApplicationContext();
            NativeUtilities.Log("HSHGoogleBackup", "Get Current Context using (mActivity): " + context.getFilesDir());
        }
        else
        {
            context = this;
            NativeUtilities.Log("HSHGoogleBackup", "Get Current Context using (this): " + context.getFilesDir());
        }

        return context;
    }

    /**
     * Registers a helper for each entry in the internal "Default" folder. When that folder is
     * missing or unreadable, it falls back to the matching folder under external storage.
     */
    @Override
    public void onCreate()
    {
        Context context = GetCurrentContext();
        String directory = context.getFilesDir().getAbsolutePath();
        File root = new File(directory + "/Default/");
        NativeUtilities.Log("HSHGoogleBackup", "onCreate internal data directory: " + root.getAbsolutePath());
        File[] files = root.listFiles();
        if(files == null)
        {
            // Keeps the files path from its last "/data" onward so it can go under the external
            // "/Android/" folder. For example, "/data/data/pkg/files" has its last "/data" at
            // index 5, giving "/data/pkg/files" and the root
            // "<external>/Android//data/pkg/files/Default/".
            int lastIndex = directory.lastIndexOf("/data");
            if(lastIndex > -1 && lastIndex < directory.length())
            {
                directory = directory.substring(lastIndex);
            }

            root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/" + directory + "/Default/");
            NativeUtilities.Log("HSHGoogleBackup", "onCreate external data directory: " + root.getAbsolutePath());
            files = root.listFiles();
        }
        
        if(files != null)
        {
            for(int i = 0; i < files.length; i++)
            {
                NativeUtilities.Log("HSHGoogleBackup", "onCreate add backup handler with name (" + files[i].getName() + ") and path (" + files[i].getPath() + ")");
                GoogleBackupFileHelper helper = new GoogleBackupFileHelper(context, files[i].getPath());
                mHelpers.put(files[i].getName(), helper);
            }        
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException 
    {
        NativeUtilities.Log("HSHGoogleBackup", "Backup initiated.");
        // Works on a copy so that removing handled keys below does not drop helpers from mHelpers
        // for later backups.
        TreeMap<String,GoogleBackupFileHelper> helpers = (TreeMap<String, GoogleBackupFileHelper>) mHelpers.clone();
        FileOutputStream outFileStream = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream outputStream = new DataOutputStream(outFileStream);

        // The old state is a sequence of pairs, a UTF key followed by a long modification time, in
        // the form written by this method and by onRestore.
        if(oldState != null)
        {
            FileInputStream inFileStream = new FileInputStream(oldState.getFileDescriptor());
            DataInputStream inputStream = new DataInputStream(inFileStream);

            while(inputStream.available() > 0)
            {
                String key = inputStream.readUTF();
                long fileModified = inputStream.readLong();
                // A key in the old state that has no registered helper is left out of the new
                // state.
                GoogleBackupFileHelper helper = helpers.get(key);
                if(helper != null)
                {
                    NativeUtilities.Log("HSHGoogleBackup", "handling existing helper '" + key + "' " + helper);
                    // The helper returns the time to remember, or -1 when the file is gone; on -1
                    // the key is omitted, so a reappearing file is later treated as new.
                    fileModified = helper.performBackup(key, data, fileModified);
                    if(fileModified > -1)
                    {
                        outputStream.writeUTF(key);
                        outputStream.writeLong(fileModified);
                    }
                    // Removed so the loop below handles only keys that were absent from the old
                    // state.
                    helpers.remove(key);
                }
            }
        }

        for(Map.Entry<String, GoogleBackupFileHelper> entry : helpers.entrySet())
        {
            String key = entry.getKey();
            NativeUtilities.Log("HSHGoogleBackup", "handling new helper '" + key + "'");
            GoogleBackupFileHelper helper = entry.getValue();
            // Passing 0 as the stored time makes the helper send the file whatever its
            // modification time.
            long fileModified = helper.performBackup(key, data, 0);
            if(fileModified > -1)
            {
                outputStream.writeUTF(key);
                outputStream.writeLong(fileModified);
            }
        }
    }

    /**
     * Each entity's key is used as its file name in every destination folder that exists.
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
    {
        NativeUtilities.Log("HSHGoogleBackup", "Restore initiated.");
        File            outputFile;
        FileOutputStream outputStream;
        Context context = GetCurrentContext();
        String internalLoc = context.getFilesDir().getAbsolutePath();        
        String externalLoc = internalLoc;        
        // Uses the same trimming as onCreate, so restore writes to the external folder that
        // onCreate later reads.
        int lastIndex = externalLoc.lastIndexOf("/data");
        if(lastIndex > -1 && lastIndex < externalLoc.length())
        {
            externalLoc = externalLoc.substring(lastIndex);
        }

        externalLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/" + externalLoc;

        internalLoc = internalLoc + "/Default/";
        File internalRoot = new File(internalLoc);
        // Creates the internal "Default" folder, where onCreate and SetDataDirectory look for
        // restored files.
        if(!internalRoot.exists())
        {
            NativeUtilities.Log("HSHGoogleBackup", "Restore creating destination directory: " + internalLoc);
            if(!internalRoot.mkdirs())
            {
                NativeUtilities.Log("HSHGoogleBackup", "Restore failed to create data destination directory: " + internalLoc);
            }
        }

        File    externalRoot = new File(externalLoc);
        // The external "Default" folder is made only when the app's external folder already
        // exists.
        if(externalRoot.exists())
        {
            externalLoc = externalLoc + "/Default/";
            externalRoot = new File(externalLoc);
            if(!externalRoot.exists())
            {
                NativeUtilities.Log("HSHGoogleBackup", "Restore creating destination directory: " + externalLoc);
                if(!externalRoot.mkdirs())
                {
                    NativeUtilities.Log("HSHGoogleBackup", "Restore failed to create data destination directory: " + externalLoc);
                }
            }
        }

        FileOutputStream stateStream = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream stateDataStream = new DataOutputStream(stateStream);
        byte[]           dataBuffer;

        while(data.readNextHeader())
        {
            String key = data.getKey();
            NativeUtilities.Log("HSHGoogleBackup", "Handle restore for file: " + key);
            int dataSize = data.getDataSize();
            dataBuffer = new byte[dataSize];
            data.readEntityData(dataBuffer, 0, dataSize);

            // False when the app's external folder was missing or its "Default" folder could not
            // be made, so the entity is then written only to internal storage.
            if(externalRoot.exists())
            {
                outputFile = new File(externalRoot, key);
                outputStream = new FileOutputStream(outputFile);
                try
                {
                    NativeUtilities.Log("HSHGoogleBackup", "Restored to path: " + outputFile.getAbsolutePath());
                    outputStream.write(dataBuffer);
                    outputStream.flush();
                }
                finally
                {
                    outputStream.close();
                }
            }

            if(internalRoot.exists())
            {
                outputFile = new File(internalRoot, key);
                outputStream = new FileOutputStream(outputFile);
                try
                {
                    NativeUtilities.Log("HSHGoogleBackup", "Restored to path: " + outputFile.getAbsolutePath());
                    outputStream.write(dataBuffer);
                    outputStream.flush();
                }
                finally
                {
                    outputStream.close();
                }
            }

            // Each restored key is recorded with time 0, so the first backup after a restore
            // resends every file.
            stateDataStream.writeUTF(key);
            stateDataStream.writeLong(0);

            // Notify Unity of the restore.
            if(mActivity != null)
            {
                // Runs only when an activity is present, so the system-built agent never messages
                // Unity; the key goes to OnFileRestore on the GoogleBackupInterface object.
                NativeUtilities.Log("HSHGoogleBackup", "Notifying Unity of the restoring of file: " + key);
                UnityPlayer.UnitySendMessage("GoogleBackupInterface", "OnFileRestore", key);
            }
        }
    }
}
