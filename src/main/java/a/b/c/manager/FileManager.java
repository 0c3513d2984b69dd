package a.b.c.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers. Errors are printed, not thrown.
 */
public class FileManager {

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFiles(child);
                }
            }
        }
        file.delete();
    }

    /**
     * The size in bytes of a file, or of everything in a directory.
     */
    public static long getFileLen(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long len = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                len += getFileLen(child);
            }
        }
        return len;
    }

    /**
     * A size as text: "0B", "512B", "12.3KB", "1.2MB", "2.0GB".
     */
    public static String getLenStr(long len) {
        if (len < 1024) {
            return len + "B";
        } else if (len < 1024L * 1024) {
            return String.format(Locale.US, "%.1fKB", len / 1024d);
        } else if (len < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", len / (1024d * 1024));
        } else {
            return String.format(Locale.US, "%.1fGB", len / (1024d * 1024 * 1024));
        }
    }

    /**
     * Reads a whole file; an empty array when it cannot be read.
     */
    public static byte[] readByteFile(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return out.toByteArray();
    }

    /**
     * Writes data to a file, replacing its content.
     */
    public static void writeByteFile(File file, byte[] data) {
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a directory and its missing parents.
     */
    public static void newFolder(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Creates an empty file if none exists yet.
     */
    public static void newFile(File file) {
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
