/*
 * Works out free space and how much recording time it allows, finds a secondary storage volume and
 * makes a CallRecorders folder on it, and offers small helpers for file names, time text and size
 * text. checkSpaceAndSaveValue fills the static storageMemory, storageTime and SD-card fields,
 * which are shared with callers. It uses getAvailable*MemorySize for bytes, readableFileSize for
 * the size text, and calculateRemain or calculateRemainWAV, then getTimeHour, for the time text.
 * createFolderExtSDCard must run first so that pathExtSDCard is set. Without it, only internal
 * values are computed, and noteStorage(context, true) needs a non-null pathExtSDCard.
 */
package com.obralix.callrecorder.folder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class UtilsFun {
    /**
     * Set by checkSpaceAndSaveValue: true if any step threw, false after a full pass. Fields
     * written before the failure keep their new values.
     */
    public static boolean isCantCalFreeSpace = false;
    public static String storageMemory;
    public static String storageTime;

    /**
     * Full path of the CallRecorders folder on secondary storage, or null when none was found.
     * Written by createFolderExtSDCard and read by checkSpaceAndSaveValue and noteStorage.
     */
    public static String pathExtSDCard;

    public static String storageMemorySDCard;
    public static String storageTimeSDCard;

    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");
    public static boolean isCutFile = false;

    /**
     * Static flag with no logic of its own. It starts true and changes only through
     * setFolderIsExists.
     */
    private static boolean isExists = true;

    /**
     * Divides free kilobytes by the kilobytes used per second of WAV. The sample rate is fixed at
     * 22050, so the divisor is always 43. Example: 1,048,576 bytes is 1024 KB, and 1024 / 43 gives
     * 23 seconds, shown as " (~ 23 …)".
     */
    public static String calculateRemainWAV(Context context, long freeBytes) {
        int wavSampleRate = 22050;
        long seconds = 0;
        long rate = 1;
        long size = freeBytes / 1024;
        switch (wavSampleRate) {
            case 11025:
                rate = 22;
                break;
            case 16000:
                rate = 31;
                break;
            case 22050:
                rate = 43;
                break;
            case 44100:
                rate = 86;
                break;
        }
        seconds = size / rate;
        return getTimeHour(context, seconds);
    }

    /**
     * The divisor is the kilobytes per second for the given bitrate (bitrate / 8), and any
     * unlisted bitrate uses 16. Example: 1,073,741,824 free bytes is 1,048,576 KB. At bitrate 16
     * that is 1,048,576 / 2 = 524,288 seconds, which getTimeHour reports as 145 hours.
     */
    public static String calculateRemain(Context context, long freeBytes,
                                        int bitrateRecord) {
        long seconds = 0;
        long rate = 0;
        long size = freeBytes / 1024;
        switch (bitrateRecord) {
            case 16:
                rate = 2;
                break;
            case 32:
                rate = 4;
                break;
            case 64:
                rate = 8;
                break;
            case 160:
                rate = 20;
                break;
            default:
                rate = 16;
                break;
        }
        seconds = size / rate;
        return getTimeHour(context, seconds);
    }

    public static void checkSpaceAndSaveValue(Context context, String _path) {
        try {
            long sizeMem = UtilsFun.getAvailableInternalMemorySize(_path);
            storageMemory = UtilsFun.readableFileSize(sizeMem);
            // Extension code 5 takes the WAV estimate. Every other format is estimated at a fixed
            // bitrate of 16.
            if (PreferencesUtils.getFileExtension(context) == 5) {
                storageTime = calculateRemainWAV(context, sizeMem);
            } else {
                int mBitrateRecord = 16;
                storageTime = calculateRemain(context, sizeMem, mBitrateRecord);
            }

            if (pathExtSDCard != null) {
                // Measures the parent of the CallRecorders folder by cutting at the last "/". For
                // example, ".../files/CallRecorders" is measured at ".../files".
                long sizeMemSDCard = UtilsFun
                        .getAvailableExternalMemorySize(pathExtSDCard.substring(
                                0, pathExtSDCard.lastIndexOf("/")));
                storageMemorySDCard = UtilsFun.readableFileSize(sizeMemSDCard);
                if (PreferencesUtils.getFileExtension(context) == 5) {
                    storageTimeSDCard = calculateRemainWAV(context,
                            sizeMemSDCard);
                } else {
                    int mBitrateRecord = 16;
                    storageTimeSDCard = calculateRemain(context, sizeMemSDCard,
                            mBitrateRecord);
                }
            }
            isCantCalFreeSpace = false;
        } catch (Exception e) {
            isCantCalFreeSpace = true;
        }

    }

    /*** BEGIN: create folder CallRecorders in SD card ****/
    @SuppressLint("NewApi")
    public static void createFolderExtSDCard(Context context, String pathInternal) {
        // Stores in pathExtSDCard the first secondary location where a CallRecorders folder exists
        // or can be made. pathInternal is the primary storage to skip. If every candidate fails,
        // pathExtSDCard ends null. With no storage directories at all it keeps its old value.
        String[] storageDirectories = getStorageDirectories(context);
        for (int i = 0; i < storageDirectories.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String path = "";
                // On KitKat and later, the candidates are the app's external files directories,
                // not storageDirectories[i]. That entry only takes part in the equality test, so
                // the same directories are tried again on each outer pass.
                File[] files = context.getExternalFilesDirs(null);
                for (File file : files) {
                    if (file != null) {
                        path = file.getAbsolutePath();
                        // Skips any directory under the primary storage. If the current storage
                        // entry equals pathInternal, every directory is skipped on this pass.
                        if (pathInternal.equals(storageDirectories[i]) || path.contains(pathInternal)) {
                            pathExtSDCard = null;
                            continue;
                        } else {
                            path = file.getAbsolutePath() + "/" + "CallRecorders";
                            File f = new File(path);
                            // The result of mkdirs is ignored. Existence is checked again below,
                            // so a folder that cannot be created leaves pathExtSDCard null and the
                            // search goes on.
                            if (!f.exists())
                                f.mkdirs();
                            if (f.exists()) {
                                pathExtSDCard = path;
                                return;
                            } else {
                                pathExtSDCard = null;
                                continue;
                            }
                        }
                    }
                }
            } else {
                // Before KitKat, the storage entry itself is the candidate, except when it is the
                // primary storage or empty.
                if (!storageDirectories[i].equals(pathInternal) && !storageDirectories[i].equals("")) {
                    String path = storageDirectories[i] + "/" + "CallRecorders";
                    File f = new File(path);
                    if (!f.exists())
                        f.mkdirs();
                    if (f.exists()) {
                        pathExtSDCard = path;
                        break;
                    } else {
                        pathExtSDCard = null;
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Drops every File.separatorChar and keeps all other characters in order. For example, "a/b/c"
     * gives "abc", and an empty string gives "".
     */
    public static String cutForwardSlashChar(String name) {
        String name2 = "";
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == File.separatorChar) {
            } else {
                name2 = name2 + name.charAt(i);
            }
        }
        return name2;
    }

    /**
     * Drops only leading Unicode space characters (Character.isSpaceChar) and keeps spaces after
     * the first other character, then removes separators. For example, "  my/rec 1" gives "myrec
     * 1".
     */
    public static String cutSpaceCharFirst(String name) {
        String name2 = "";
        boolean check = false;
        for (int i = 0; i < name.length(); i++) {
            if (Character.isSpaceChar(name.charAt(i))) {
                if (check) {
                    name2 = name2 + name.charAt(i);
                }
            } else {
                name2 = name2 + name.charAt(i);
                check = true;
            }
        }
        return cutForwardSlashChar(name2);
    }


    public static boolean folderIsExists() {
        return isExists;
    }

    public static void setFolderIsExists(boolean is) {
        isExists = is;
    }

    /**
     * Creates the directory if it is missing, because StatFs needs an existing path. Returns free
     * blocks times block size, both widened to long before multiplying.
     */
    public static long getAvailableExternalMemorySize(String dir) {
        long blockSize = 0;
        long availableBlocks = 0;

        File _pathD = new File(dir);
        if (!_pathD.exists()) {
            _pathD.mkdirs();
        }

        File path = new File(dir);
        StatFs stat = new StatFs(path.getPath());
        blockSize = stat.getBlockSize();
        availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Uses the same create-then-StatFs steps as the external version, applied to dir itself.
     */
    public static long getAvailableInternalMemorySize(String dir) {

        File _pathD = new File(dir);
        if (!_pathD.exists()) {
            _pathD.mkdirs();
        }
        StatFs stat = new StatFs(dir);

        long blockSize = 0;
        long availableBlocks = 0;
        blockSize = stat.getBlockSize();
        availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Formats the millis as a time of day in the default time zone, not as a duration.
     */
    private String getDateFromMillis(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Fixed fallback mount points, used only when neither EMULATED_STORAGE_TARGET nor
     * EXTERNAL_STORAGE is set on API M or lower. Nothing checks that these paths exist.
     */
    private static String[] getPhysicalPaths() {
        return new String[]{
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd"
        };
    }

    @SuppressLint("NewApi")
    public static String[] getStorageDirectories(Context context) {
        // Final set of paths
        final Set<String> availableDirectoriesSet = new HashSet<>();
        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        // An empty EMULATED_STORAGE_TARGET is treated as physical storage.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // Cuts each app-specific files directory just before "Android/data" to get its
                // volume root, keeping the trailing slash. For example,
                // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0/". A
                // path without that segment makes indexOf return -1, and substring throws.
                File[] files = context.getExternalFilesDirs(null);
                for (File file : files) {
                    if (file != null) {
                        String path = file.getAbsolutePath();
                        int firstIdPos = path.indexOf("Android/data");
                        path = path.substring(0, firstIdPos);
                        availableDirectoriesSet.add(path);
                    }
                }


            } else {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    String[] directories = getPhysicalPaths();
                    availableDirectoriesSet.addAll(Arrays.asList(directories));
                } else {
                    availableDirectoriesSet.add(rawExternalStorage);
                }
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            final String rawUserId;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rawUserId = "";
            } else {
                // The user id is the last path segment, used only if it parses as an integer. For
                // example, "/storage/emulated/0" gives "0", and the entry becomes target + "/0".
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = DIR_SEPARATOR.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoriesSet.add(rawEmulatedStorageTarget);
            } else {
                availableDirectoriesSet.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs splited into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
        }

        // The set removes duplicate paths. As a HashSet, it gives the returned array no set order.
        String[] dirs = availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);
        return dirs;
    }

    /**
     * Minutes are reduced mod 60 only when an hour part exists. For example, 3725 gives "1:02:05"
     * and 125 gives "02:05". Hours are not zero-padded.
     */
    public static String getTime(long totalSeconds) {
        int hours = (int) (totalSeconds / 3600);
        int minutes = (int) (totalSeconds / 60);
        if (minutes >= 60) {
            minutes %= 60;
        }
        int seconds = (int) (totalSeconds % 60);
        if (hours > 0) {
            return hours + ":" + String.format("%02d", minutes) + ":"
                    + String.format("%02d", seconds);
        }
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * The text starts with a space and is parenthesised so it can follow a
     * size: 1800 gives 30 minutes, 30 gives 30 seconds, and 5400 gives 1 hour because hours are
     * truncated.
     */
    public static String getTimeHour(Context context, long totalSeconds) {

        double hours = totalSeconds / 3600.0D;
        String data = "";
        if (hours < 1) {
            double minute = hours * 60.0D;
            if (minute < 1.0D) {
                // Below one minute, the seconds are truncated to an int. For example, 45 gives
                // hours 0.0125, then minutes 0.75, then 45 seconds.
                int seconds = (int) (minute * 60.0D);
                data = " (~ " + seconds
                        + " " + context.getResources().getString(R.string.seconds_infomation)
                        + ")";
            } else {
                int minu = (int) minute;
                data = " (~ " + minu + " " + context.getResources().getString(R.string.minutes_infomation) + ")";
            }
        } else {
            data = " (~ " + totalSeconds / 3600 + " " +
                    context.getResources().getString(R.string.hour_infomation) + ")";
        }
        return data;
    }


    /**
     * Same create-then-StatFs pattern, but uses the total block count instead of the free one.
     */
    public static long getTotalInternalMemorySize(String dir) {
        File _pathD = new File(dir);
        if (!_pathD.exists()) {
            _pathD.mkdirs();
        }
        StatFs stat = new StatFs(dir);

        long blockSize = 0;
        long totalBlocks = 0;
        blockSize = stat.getBlockSize();
        totalBlocks = stat.getBlockCount();

        return totalBlocks * blockSize;
    }

    /**
     * With isSdcard true, pathExtSDCard must be non-null. If the path contains the package name,
     * it is cut just before it, so ".../Android/data/pkg/files/CallRecorders" shows
     * ".../Android/data/". Otherwise the parent folder is shown.
     */
    public static String noteStorage(Context context, boolean isSdcard) {
        String result = "";
        String packageName = context.getPackageName();
        String pathInternal = Environment.getExternalStorageDirectory().toString();
        if (isSdcard) {
            String pathAll = "";
            if (pathExtSDCard.contains(packageName)) {
                int indexPackageName = pathExtSDCard.indexOf(packageName);
                pathAll = pathExtSDCard.substring(0, indexPackageName);
            } else {
                pathAll = new File(pathExtSDCard).getParentFile().getAbsolutePath();
            }
            result = "[" + pathAll + context.getResources().getString(R.string.note_location_sdcard);
        } else {
            result = "[" + pathInternal + context.getResources().getString(R.string.note_location);
        }
        return result;
    }

    /**
     * Picks the unit from the base-1024 logarithm. For example, 1536 gives log10(1536)/log10(1024)
     * ≈ 1.06, so group 1 and "1.5 kB". Values of 0 or less give "0". Group indexes stay within the
     * five units only below 1024^5 bytes. DecimalFormat uses the default locale.
     */
    public static String readableFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        String result = new DecimalFormat("#,##0.#").format(size
                / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
        return result;
    }

    /**
     * Asks the media scanner to index the file at path.
     */
    public static void sendBroadcastFile(Context con, String path) {
        File file = new File(path);
        con.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                .fromFile(file)));
    }

    /**
     * Counts only the ASCII space ' ', unlike cutSpaceCharFirst. An empty string returns true.
     */
    public static boolean isOnlySpaces(String st) {
        boolean isSpace = true;
        if (st.length() > 0) {
            for (int i = 0; i < st.length(); i++) {
                String s = Character.toString(st.charAt(i));
                if (!s.equals(" ")) {
                    isSpace = false;
                    break;
                }
            }
        }
        return isSpace;
    }
}
