/*
 * Keeps two sets of directories, a white list and a black list, and classifies any directory by
 * its nearest listed ancestor, found by walking up to a mount point. The type also depends on
 * whether entries from the other list lie beneath that ancestor. Adding a directory removes
 * entries at or below it from both sets and records it only when the type it would otherwise
 * inherit differs, which keeps the lists minimal. The sets persist in SharedPreferences as strings
 * through AppSettingsUtil and cross process boundaries in Parcels as path arrays.
 */
package com.cyvevo.books.scanpreference;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvevo.books.AppConst;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.settings.AppSettingsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public class ScanDirectoryPreference implements IScanDirectoryPreference, Parcelable {

    /**
     * WHITE and LIGHT mean under a white entry, LIGHT when black entries lie beneath that entry.
     * BLACK and DARK mean under a black entry or under no entry, DARK when white entries lie
     * beneath.
     */
    public enum ScanDirectoryType {
        WHITE, BLACK, LIGHT, DARK
    };

    /**
     * TreeSet orders entries by path and compares them as File objects, so membership tests rely
     * on exact path strings. The add methods store canonical paths, but readFrom and the Parcel
     * constructor store paths as given.
     */
    private Set<File> mWhiteList = new TreeSet<File>();

    private Set<File> mBlackList = new TreeSet<File>();

    private final static String PREF_WHITE_LIST = "pref.scan.white.list";

    private final static String PREF_BLACK_LIST = "pref.scan.black.list";

    private ScanDirectoryPreference() {
        super();
    }

    /**
     * Reads the white array and then the black array, the same order in which writeToParcel writes
     * them.
     */
    private ScanDirectoryPreference(Parcel parcel) {
        super();
        String[] localArray = parcel.createStringArray();
        for (String str : localArray) {
            mWhiteList.add(new File(str));
        }
        for (String str : parcel.createStringArray()) {
            mBlackList.add(new File(str));
        }
    }

    /**
     * Acts only when the directory currently counts as BLACK or DARK. For example, with white
     * {/s/Books} and black {/s/Books/tmp}, adding /s/Books/tmp removes it from black. It then
     * inherits WHITE from /s/Books and is not added, since it already scans.
     */
    @Override
    public void addWhiteDirectory(File directory) {
        try {
            ScanDirectoryType type = getType(directory);
            if (ScanDirectoryType.DARK.equals(type) || ScanDirectoryType.BLACK.equals(type)) {
                File dir = directory.getCanonicalFile();

                removeSubdirectories(dir, mWhiteList);
                removeSubdirectories(dir, mBlackList);

                // Recomputed after the removals. Null means no listed ancestor remains, and an
                // unlisted directory counts as black, so it must be added.
                type = getInternalType(directory);
                if (type == null || ScanDirectoryType.DARK.equals(type) || ScanDirectoryType.BLACK.equals(type)) {
                    mWhiteList.add(dir);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the directory counts as WHITE or LIGHT. For example, with white {/s}, adding
     * /s/Android removes nothing and still inherits WHITE, so it joins the black list. An unlisted
     * directory already counts as black, so nothing is added for it.
     */
    @Override
    public void addBlackDirectory(File directory) {
        try {
            ScanDirectoryType type = getType(directory);
            if (ScanDirectoryType.LIGHT.equals(type) || ScanDirectoryType.WHITE.equals(type)) {
                File dir = directory.getCanonicalFile();

                removeSubdirectories(dir, mWhiteList);
                removeSubdirectories(dir, mBlackList);

                type = getInternalType(directory);
                if (type == null || ScanDirectoryType.LIGHT.equals(type) || ScanDirectoryType.WHITE.equals(type)) {
                    mBlackList.add(dir);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the directory and every white entry beneath it. Black entries are kept, so the
     * directory's type may fall back to an ancestor's.
     */
    @Override
    public void removeWhiteDirectory(File directory) {
        try {
            File dir = directory.getCanonicalFile();
            removeSubdirectories(dir, mWhiteList);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeBlackDirectory(File directory) {
        try {
            File dir = directory.getCanonicalFile();
            removeSubdirectories(dir, mBlackList);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every entry whose absolute path equals dir's path or lies beneath it. The set
     * is rebuilt from a copy, so it is not modified while being iterated.
     */
    private void removeSubdirectories(File dir, Set<File> list) {
        String path = dir.getAbsolutePath();
        // The separator in the prefix keeps siblings that share a name start. Removing /a/b drops
        // /a/b and /a/b/c but keeps /a/bc.
        String prefix = path.endsWith(File.separator) ? path : path + File.separator;
        File[] array = list.toArray(new File[] {});
        list.clear();
        for (int i = 0; i < array.length; i++) {
            File file2 = array[i];
            String path2 = file2.getAbsolutePath();
            if (!path2.equals(path) && !path2.startsWith(prefix)) {
                list.add(file2);
            }
        }
    }

    /**
     * Directories with no listed ancestor count as BLACK, or DARK when a white entry lies beneath
     * them. The check uses the absolute path, not the canonical one.
     */
    @Override
    public ScanDirectoryType getType(File directory) {
        ScanDirectoryType result = getInternalType(directory);

        if (result == null) {
            if (containsWhiteSubdirectory(directory)) {
                result = ScanDirectoryType.DARK;
            } else {
                result = ScanDirectoryType.BLACK;
            }
        }
        return result;
    }

    /**
     * Walks from the canonical directory upward, checking white before black at each level. The
     * walk includes the first mount point reached but not its parents. It returns null when
     * nothing listed is found. An IOException becomes an IllegalStateException, which the
     * IOException handlers in the add methods do not catch.
     */
    private ScanDirectoryType getInternalType(File directory) {
        ScanDirectoryType result = null;

        try {
            File dir = directory.getCanonicalFile();
            do {
                if (mWhiteList.contains(dir)) {
                    // LIGHT and DARK depend on what lies beneath the listed ancestor, not beneath
                    // the queried directory. For example, with white {/a} and black {/a/x},
                    // querying /a/y finds /a and returns LIGHT.
                    if (containsBlackSubdirectory(dir)) {
                        result = ScanDirectoryType.LIGHT;
                    } else {
                        result = ScanDirectoryType.WHITE;
                    }
                    break;
                }
                if (mBlackList.contains(dir)) {
                    if (containsWhiteSubdirectory(dir)) {
                        result = ScanDirectoryType.DARK;
                    } else {
                        result = ScanDirectoryType.BLACK;
                    }
                    break;
                }
                dir = getParent(dir);
            } while (dir != null);
        } catch (IOException ex) {
            throw new IllegalStateException("IOEXCEPTION - ERRORORORROR");
        }
        return result;
    }

    /**
     * Returns the live set, so a caller's changes alter this preference and whatever writeTo later
     * stores.
     */
    @Override
    public Set<File> getWhiteList() {
        return mWhiteList;
    }

    @Override
    public Set<File> getBlackList() {
        return mBlackList;
    }

    @Override
    public boolean containsWhiteSubdirectory(File directory) {
        boolean result = false;
        String path = directory.getAbsolutePath();
        String prefix = path.endsWith(File.separator) ? path : path + File.separator;
        for (File file : mWhiteList) {
            // Entries beneath the directory count; the directory itself does not.
            if (file.getAbsolutePath().startsWith(prefix) && !file.equals(directory)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean containsBlackSubdirectory(File directory) {
        boolean result = false;
        String path = directory.getAbsolutePath();
        String prefix = path.endsWith(File.separator) ? path : path + File.separator;
        for (File file : mBlackList) {
            if (file.getAbsolutePath().startsWith(prefix) && !file.equals(directory)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns null for null or a mount point, which ends the upward walk in getInternalType.
     * Otherwise it returns the parent, which is null past the file-system root.
     */
    public static File getParent(File directory) {
        if (directory == null || isMountPoint(directory)) {
            return null;
        }
        return directory.getParentFile();
    }

    /**
     * Checks whether the directory is one of the custom or, if none are set, system mount points.
     */
    public static boolean isMountPoint(File directory) {
        Set<File> mounts = AppSettings.Scanner.getCustomMountPoints();
        if (mounts.isEmpty()) {
            mounts = AppSettings.Scanner.getSystemMountPoints();
        }
        return isMountPoint(directory, mounts);
    }

    /**
     * When canonicalization fails, the path as given is compared instead. Membership uses exact
     * File equality.
     */
    private static boolean isMountPoint(File file, Set<File> mounts) {
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
        }
        if (mounts.contains(file)) {
            return true;
        }
        return false;
    }

    /**
     * Only an absent key falls back to the defaults. A stored empty list stays empty. Parsed
     * entries are not canonicalized.
     */
    public static ScanDirectoryPreference readFrom(SharedPreferences pref) {
        ScanDirectoryPreference preference = new ScanDirectoryPreference();
        String whiteList = pref.getString(PREF_WHITE_LIST, null);
        if (whiteList == null) {
            whiteList = AppSettingsUtil.fromSetToString(createDefaultWhiteList());
        }
        AppSettingsUtil.fromStringToSet(whiteList, preference.mWhiteList);
        String blackList = pref.getString(PREF_BLACK_LIST, null);
        if (blackList == null) {
            blackList = AppSettingsUtil.fromSetToString(createDefaultBlackList());
        }
        AppSettingsUtil.fromStringToSet(blackList, preference.mBlackList);
        return preference;
    }

    /**
     * Both lists go in one editor and are committed synchronously, so the stored pair stays
     * consistent.
     */
    public static void writeTo(SharedPreferences pref, ScanDirectoryPreference preference) {
        pref.edit().putString(PREF_WHITE_LIST, AppSettingsUtil.fromSetToString(preference.mWhiteList))
                .putString(PREF_BLACK_LIST, AppSettingsUtil.fromSetToString(preference.mBlackList)).commit();
    }

    private static Set<File> createDefaultWhiteList() {
        Set<File> whiteList = new TreeSet<File>();
        whiteList.add(AppConst.TEA_DIR_FILE);
        whiteList.add(AppConst.TEA_DIR_FILE2);
        whiteList.add(new File(AppSettings.BookStore.getDownloadDirecory()));
        whiteList.add(new File(Environment.getExternalStorageDirectory(), "Digital Editions"));
        return whiteList;
    }

    private static Set<File> createDefaultBlackList() {
        Set<File> blackList = new TreeSet<File>();
        return blackList;
    }

    /**
     * Required by Parcelable to rebuild instances through the private Parcel constructor.
     */
    public static final Creator<ScanDirectoryPreference> CREATOR = new Creator<ScanDirectoryPreference>() {

        @Override
        public ScanDirectoryPreference createFromParcel(Parcel parcelable) {
            return new ScanDirectoryPreference(parcelable);
        }

        @Override
        public ScanDirectoryPreference[] newArray(int len) {
            return new ScanDirectoryPreference[len];
        }
    };

    /**
     * The write order, white then black, must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(toPaths(mWhiteList));
        dest.writeStringArray(toPaths(mBlackList));
    }

    // Paths as read back by the Parcel constructor.
    private static String[] toPaths(Set<File> files) {
        String[] paths = new String[files.size()];
        int i = 0;
        for (File file : files) {
            paths[i++] = file.getPath();
        }
        return paths;
    }

    @Override
    public int describeContents() {
        // Zero means the Parcel holds no file descriptors, only string arrays.
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBlackList == null) ? 0 : mBlackList.hashCode());
        result = prime * result + ((mWhiteList == null) ? 0 : mWhiteList.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScanDirectoryPreference other = (ScanDirectoryPreference) obj;
        if (mBlackList == null) {
            if (other.mBlackList != null)
                return false;
        } else if (!mBlackList.equals(other.mBlackList))
            return false;
        if (mWhiteList == null) {
            if (other.mWhiteList != null)
                return false;
        } else if (!mWhiteList.equals(other.mWhiteList))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ScanDirectoryPreference [whiteList=" + mWhiteList + ", blackList=" + mBlackList + "]";
    }

}
