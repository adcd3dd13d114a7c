/*
 * Reads one file and writes it as a single backup entity, sending it only when it differs from a
 * remembered modification time. GoogleBackup.onBackup calls performBackup with the time from the
 * previous state, or 0 for a new key, and stores the value it returns in the new state.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.backup.BackupDataOutput;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GoogleBackupFileHelper
{
    Context mContext;
    String mFile;

    public GoogleBackupFileHelper(Context context, String file)
    {
        mContext = context;
        mFile = file;
    }

    /**
     * Sends the file when the stored time is 0 or less, when it differs from the file's
     * lastModified, or when the file is missing. A missing file gets a header of size -1, which
     * deletes the entity, and -1 is returned. For example, stored 1000 against a file time of 1000
     * writes nothing and returns 1000, while a stored 0 sends the file and returns its current
     * time.
     */
    public long performBackup(String entityKey, BackupDataOutput data, long modifiedDate)
    {
        File file = new File(mFile);
        if(modifiedDate <= 0 ||  (!file.exists()        // It does not exist.
            || (file.exists()                           // Or it does exist...
                && modifiedDate != file.lastModified()))) // and it was modified.
        {
            // Get current file contents.
            try
            {            
                byte[] buffer = null;
                int   size = 0;
                if(!file.exists())
                {
                    size = -1;
                    modifiedDate = size;
                }
                else
                {
                    FileInputStream inStream = new FileInputStream(file);
                    try
                    {
                        size = inStream.available();
                        buffer = new byte[size];
                        inStream.read(buffer);
                    }
                    finally
                    {
                        inStream.close();
                    }
                }

                NativeUtilities.Log("HSHGoogleBackupFile", "Writing (" + size + ") bytes.");
                data.writeEntityHeader(entityKey, size);
                if(size > -1)
                {
                    data.writeEntityData(buffer, size);
                    // The current time is remembered so that an unchanged file is skipped next
                    // time.
                    modifiedDate = file.lastModified();
                }
            }
            catch (IOException e)
            {            
            }
        }

        // If an IOException occurred, modifiedDate still holds the value passed in, so the file is
        // retried only if its time differs from that value.
        return modifiedDate;
    }
}
