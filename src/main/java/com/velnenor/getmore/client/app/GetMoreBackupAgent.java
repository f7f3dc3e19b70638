/*
 * Backs up and restores the user table through the Android key/value backup framework. onBackup
 * reads every row, serializes the rows with EntrySerializer, and compares a CRC32 of the bytes
 * with the checksum kept in oldState; it writes one entity under KEY_USER_TABLE only when the CRC
 * differs. Either way it then records the new CRC in newState. onRestore decodes each entity
 * stored under that key and inserts its entries, then records the CRC of the last buffer it read.
 * notifyDataChanged asks the framework to schedule a backup pass.
 */
package com.velnenor.getmore.client.app;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.database.UserStore;
import com.velnenor.getmore.client.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Backup agent for GetMore. Is responsible for storing the UserTable into a backup and restoring it.
 */
public class GetMoreBackupAgent extends BackupAgent {

    /**
     * Whole-table entity key; onRestore skips any entity with a different key, so data stored
     * under another name would not be restored.
     */
    static final String KEY_USER_TABLE = "userDataKey";

    /**
     * Notifies the {@link android.app.backup.BackupManager} that data has changed
     * for this application.
     */
    public static void notifyDataChanged() {
        // The package name is a literal here, so it must match the app's package for the request
        // to reach this agent.
        BackupManager.dataChanged("com.velnenor.getmore.client");
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        try {
            try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(getContentResolver())) {
                // Retrieve all data from the database:
                try (Cursor cursor = databaseClient.getDatabase().getUserTable().queryAll(null)) {
                    // A null cursor ends the pass without writing a checksum, so newState stays
                    // empty.
                    if (cursor != null) {
                        // Serialize data
                        byte[] buffer = EntrySerializer.encode(cursor);
                        // encode signals failure with null; returning here skips the checksum as
                        // well.
                        if (buffer == null) {
                            logWarning("Error while performing backup");
                            return;
                        }
                        int size = buffer.length;

                        // Don't have to back up if there is nothing to back up:
                        if (size == 0) {
                            Logger.logVerbose("Nothing to backup");
                            return;
                        }

                        // Check if backup has changed:
                        boolean hasChanged = hasChanged(oldState, buffer);
                        // When the CRC matches, nothing is sent, but the checksum is still written
                        // below; the framework passes newState back as oldState next time, and
                        // without it the next pass would find no old state and back up again.
                        if (hasChanged) {
                            Logger.logVerbose("Backing up UserTable table");
                            int result = data.writeEntityHeader(KEY_USER_TABLE, size);
                            if (result != 0) {
                                logWarning("Error while writing entity header. Got error code: " + result);
                                return;
                            }
                            result = data.writeEntityData(buffer, size);
                            if (result != 0) {
                                logWarning("Error while writing entity data. Got error code: " + result);
                                return;
                            }
                        }

                        // Make sure that the backup service is aware of the new state.
                        writeChecksum(newState, buffer);
                        Logger.logVerbose("Backup file written: " + size + " bytes");
                    } else {
                        Logger.logVerbose("Cursor was null");
                    }
                }
            }
        } catch (IOException e) {
            // IOException is rethrown as is; any other exception is wrapped, because the method
            // may only throw IOException.
            throw e;
        } catch (Exception e) {
            logWarning("Error while performing backup: " + e);
            throw new IOException(e.toString());
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor
            newState) throws IOException {
        try {
            // Stays null when no user-table entity is read, and writeChecksum then writes nothing
            // to newState.
            byte buffer[] = null;
            // Read all backup entries:
            while (data.readNextHeader()) {
                String key = data.getKey();
                if (!key.equals(KEY_USER_TABLE)) {
                    // Consumes the entity's payload so the next readNextHeader advances past it.
                    data.skipEntityData();
                    Logger.logDebug("Got unknown key while reading restore data: " + key);
                    continue;
                }

                Logger.logVerbose("Restoring UserTable table");

                int size = data.getDataSize();
                // Reallocated for each matching entity, so only the last one's bytes reach the
                // checksum.
                buffer = new byte[size];
                int bytesRead = data.readEntityData(buffer, 0, size);
                // A short read abandons the restore before decoding and before any checksum is
                // written.
                if (bytesRead != size) {
                    logWarning("Restore file size was not the same as expected restore data size."
                            + " Read: " + bytesRead + ", expected: " + size);
                    return;
                }

                List<BackupEntry> entries = EntrySerializer.decode(buffer);
                if (entries == null) {
                    logWarning("Error while performing restore");
                    return;
                }
                insertEntries(entries);
                Logger.logVerbose("Restored " + bytesRead + " bytes");
            }

            // Checksum:
            writeChecksum(newState, buffer);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            logWarning("Error while performing restore: " + e);
            throw new IOException(e.toString());
        }
    }

    /**
     * Opens its own database client, closed by try-with-resources, and stores each entry with the
     * timestamp saved in the backup rather than the current time.
     */
    private void insertEntries(List<BackupEntry> entries) {
        try (ProviderDatabaseClient
                databaseClient = new ProviderDatabaseClient(getContentResolver())) {
            UserStore store = databaseClient.getDatabase().getUserTable();
            for (BackupEntry entry : entries) {
                store.putRestoredValue(
                        entry.type,
                        entry.name,
                        entry.key,
                        entry.value,
                        entry.timestamp);
            }
        }
    }

    /**
     * Returns true unless the 8-byte CRC stored in oldState equals the CRC32 of buffer; for
     * example, serializing the same rows twice gives the same CRC, so the second pass sends
     * nothing.
     */
    private boolean hasChanged(ParcelFileDescriptor oldState, byte[] buffer) {
        if (oldState != null) {
            if (buffer.length == 0) {
                return false;
            }
            // On a first backup the state file is empty, so readLong throws EOFException, which is
            // caught, and the method falls through to true.
            try (DataInputStream in = new DataInputStream(new FileInputStream(oldState.getFileDescriptor()))) {
                long lastCRC = in.readLong();
                CRC32 crc = new CRC32();
                crc.update(buffer);
                if (lastCRC == crc.getValue()) {
                    return false;
                }
            } catch (IOException e) {
                // No old state, will do backup.
            }
        }
        return true;
    }

    /**
     * Stores the CRC as one big-endian long (8 bytes), the format hasChanged reads back; a null
     * buffer writes nothing.
     */
    private void writeChecksum(ParcelFileDescriptor newState, byte[] buffer) throws IOException {
        if (buffer != null) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(newState.getFileDescriptor()))) {
                CRC32 crc = new CRC32();
                crc.update(buffer);
                out.writeLong(crc.getValue());
            }
        }
    }

    /**
     * All warnings from this package share one log tag.
     */
    static void logWarning(String message) {
        Log.w("GetMore", message);
    }
}
