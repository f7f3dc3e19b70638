/*
 * Converts cursor rows that have type, name, key, value and timestamp columns into a byte array,
 * and turns such an array back into BackupEntry objects. The format is an int row count, then, for
 * each row, four modified-UTF strings and a long, so encode and decode must keep the same field
 * order. Both methods return null on failure rather than throwing. An empty cursor encodes to a
 * zero-length array, which decode turns into null rather than an empty list.
 */
package com.velnenor.getmore.client.app;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class EntrySerializer {

    /**
     * Returns null for null input, truncated data or any other read error. A negative count also
     * gives null, because the ArrayList constructor throws and that exception is caught.
     */
    static List decode(byte[] encodedData) {
        List<BackupEntry> entries = null;
        try {
            if (encodedData != null) {
                try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(encodedData))){
                    int entryCount = stream.readInt();
                    List<BackupEntry> decodedEntries = new ArrayList<>(entryCount);
                    for (int i = 0; i < entryCount; i++) {
                        BackupEntry entry = new BackupEntry();
                        entry.type = stream.readUTF();
                        entry.name = stream.readUTF();
                        entry.key = stream.readUTF();
                        entry.value = stream.readUTF();
                        entry.timestamp = stream.readLong();

                        decodedEntries.add(entry);
                    }
                    // only hand out the list once it has been read completely
                    entries = decodedEntries;
                }
            }
        } catch (Exception e) {
            GetMoreBackupAgent.logWarning("Error: " + e);
        }

        return entries;
    }

    /**
     * Returns null for a null cursor or when writing fails. A string over 65535 encoded bytes
     * throws UTFDataFormatException, an IOException, which also gives null.
     */
    static byte[] encode(Cursor cursor) {
        byte[] encodedData = null;

        if (cursor != null) {
            final int cursorCount = cursor.getCount();
            // A zero-length result carries no count header at all.
            if (cursorCount == 0) {
                encodedData = new byte[0];
            } else {
                try (ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                     DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream)) {
                    // The count comes from getCount before iteration, and the reader trusts it, so
                    // the cursor must start before its first row.
                    dataOutputStream.writeInt(cursorCount);
                    // A missing column throws IllegalArgumentException here, which is not caught.
                    int typeIndex = cursor.getColumnIndexOrThrow("type");
                    int nameIndex = cursor.getColumnIndexOrThrow("name");
                    int keyIndex = cursor.getColumnIndexOrThrow("key");
                    int valueIndex = cursor.getColumnIndexOrThrow("value");
                    int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");

                    while (cursor.moveToNext()) {
                        dataOutputStream.writeUTF(cursor.getString(typeIndex));
                        dataOutputStream.writeUTF(cursor.getString(nameIndex));
                        dataOutputStream.writeUTF(cursor.getString(keyIndex));
                        dataOutputStream.writeUTF(cursor.getString(valueIndex));
                        dataOutputStream.writeLong(cursor.getLong(timestampIndex));
                    }
                    //reset position for later possible usage of cursor
                    cursor.moveToPosition(-1);

                    encodedData = byteOutputStream.toByteArray();
                } catch (IOException e) {
                    GetMoreBackupAgent.logWarning("Error: " + e);
                }
            }
        }
        return encodedData;
    }
}
