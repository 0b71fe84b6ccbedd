/*
 * Stand-in for the host framework: file and storage helpers.
 */
package com.huawei.w3.mobile.core.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import android.content.Context;
import android.os.Environment;

public class FileUtils {

    private static final PosixFilePermission[] BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

    /** The last segment of a path. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The external-storage root, ending in "/". */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * The app's internal files folder, used when there is no external storage. The mode is what
     * chmodFile would give a folder this call creates; the files folder always exists already.
     */
    public static String getMobileFilePath(Context context, String mode) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** Bytes free for this app on the volume holding dirPath. */
    public static long getFreeBytes(String dirPath) {
        return new File(dirPath).getUsableSpace();
    }

    /** Sets the permission bits of a file as chmod does, mode given in octal ("755"). */
    public static void chmodFile(String path, String mode) {
        int bits = Integer.parseInt(mode, 8);
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < BITS.length; i++) {
            if ((bits & (1 << i)) != 0) {
                perms.add(BITS[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), perms);
        } catch (IOException | UnsupportedOperationException e) {
            LogTools.w("FileUtils", "chmod " + mode + " " + path + " failed", e);
        }
    }
}
