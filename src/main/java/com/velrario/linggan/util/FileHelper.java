/*
 * Writes a string to a file, either replacing its content or appending per append, and optionally
 * adds the platform line separator; the writer is closed even when a write throws.
 */
package com.velrario.linggan.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileHelper {

    public static void write(File file, String content, boolean append, boolean newLine) throws IOException {
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(content);
            if (newLine) {
                writer.write(System.lineSeparator());
            }
        }
    }
}
