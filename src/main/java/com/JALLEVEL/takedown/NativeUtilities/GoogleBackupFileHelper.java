package com.JALLEVEL.takedown.NativeUtilities;

import android.app.backup.BackupDataOutput;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Backs up one file path as one backup entity.
 */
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
     * Sends the file when modifiedDate is 0 or less, the file is missing, or its lastModified
     * differs. Returns lastModified after a send, -1 when the file is missing, and the input date
     * when unchanged or on IOException.
     */
    public long performBackup(String entityKey, BackupDataOutput data, long modifiedDate)
    {
        File fileTest = new File(mFile);
        if(modifiedDate <= 0 ||  (!fileTest.exists()    // It does not exist.
            || (fileTest.exists()                       // Or it does exist...
                && modifiedDate != fileTest.lastModified()))) // and it was modified.
        {
            // Get current file contents.
            try
            {            
                byte[] buffer = null;
                int   Size = 0;
                if(!fileTest.exists())
                {
                    // A header with size -1 deletes the entity from the backup data set.
                    Size = -1;
                    modifiedDate = Size;
                }
                else
                {
                    FileInputStream inStream = new FileInputStream(fileTest);
                    try
                    {
                        Size = inStream.available();
                        buffer = new byte[Size];
                        inStream.read(buffer);
                    }
                    finally
                    {
                        inStream.close();
                    }
                }

                NativeUtilities.Log("HSHGoogleBackupFile", "Writing (" + Size + ") bytes.");
                data.writeEntityHeader(entityKey, Size);
                if(Size > -1)
                {
                    data.writeEntityData(buffer, Size);
                    modifiedDate = fileTest.lastModified();
                }
            }
            catch (IOException e)
            {            
            }
        }

        return modifiedDate;
    }
}
