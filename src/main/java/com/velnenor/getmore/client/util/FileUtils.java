package com.velnenor.getmore.client.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public final class FileUtils {

    /**
     * Writes the given bytes to the specified private file.
     *
     * @param context The current Context.
     * @param fileName Name of the target file.
     * @param bytes The bytes to write.
     * @throws IOException If there is an I/O error.
     */
    public static void writeFile(final Context context, final String fileName, final byte [] bytes)
            throws IOException {

        // MODE_PRIVATE replaces any existing file of the same name. The stream is closed even if
        // the write throws.
        try (FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            file.write(bytes);
        }
    }

    /**
     * Copy the contents of an input stream to an output stream.
     *
     * @param in The input stream providing the data.
     * @param out The target stream.
     * @throws IOException If there is an I/O error.
     */
    public static void copyStream(final InputStream in, final OutputStream out)
            throws IOException {
        // Data is copied in 4096-byte chunks until read returns -1. Neither stream is closed here.
        byte[] buf = new byte[4096];
        int bytesRead;
        while ((bytesRead = in.read(buf)) != -1) {
            out.write(buf, 0, bytesRead);
        }
    }

    /**
     * Reads the specified private file and returns its contents as a byte array.
     *
     * @param context The current Context.
     * @param fileName Name of the target file.
     * @return bytes The contents of the file.
     * @throws FileNotFoundException If the file could not be opened.
     */
    public static byte[] readFile(final Context context, final String fileName)
            throws FileNotFoundException {
        // readStream closes the opened stream.
        return readStream(context.openFileInput(fileName));
    }

    /**
     * Reads all bytes of the stream and closes it.
     */
    @SneakyThrows
    public static byte[] readStream(final InputStream in) {
        try {
            try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                copyStream(in, result);
                return result.toByteArray();
            }
        } finally {
            // The input is closed in finally, so it is released even when the copy throws.
            in.close();
        }
    }
}
