package com.cyvevo.books.scanpreference;

import java.io.File;
import java.util.Set;

/**
 * The folders the scanner looks in (white list) and skips (black list).
 */
public interface IScanDirectoryPreference {

    void addWhiteDirectory(File directory);

    void addBlackDirectory(File directory);

    void removeWhiteDirectory(File directory);

    void removeBlackDirectory(File directory);

    ScanDirectoryPreference.ScanDirectoryType getType(File directory);

    Set<File> getWhiteList();

    Set<File> getBlackList();

    boolean containsWhiteSubdirectory(File directory);

    boolean containsBlackSubdirectory(File directory);
}
