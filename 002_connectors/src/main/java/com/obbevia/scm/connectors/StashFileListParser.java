/*
 * Filters the flat list of repository file paths from Stash down to one folder's direct children:
 * listFiles returns file names directly inside it, listFolders the distinct names of its
 * subfolders. Both strip a leading slash and add a trailing one so the folder works as a string
 * prefix; an empty path means the repository root.
 */
package com.obbevia.scm.connectors;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A class for filtering our full list of files and folders.
 * 
 */
public final class StashFileListParser {

    private StashFileListParser() {}

    public static List<String> listFiles(List<String> fullList, String folderPath) {
        final List<String> files = Lists.newArrayList();
        if (folderPath.startsWith("/")) {
            folderPath = folderPath.substring(1);
        }
        // Adding / keeps "src" from matching "src2/a.txt"; under "src/" the entry "src/a/b.txt"
        // leaves "a/b.txt", which has a slash and is skipped.
        if (!folderPath.isEmpty() && !folderPath.endsWith("/")) {
            folderPath = folderPath + "/";
        }
        for (String file : fullList) {
            if (file.startsWith(folderPath)) {
                file = file.substring(folderPath.length(), file.length());
                if (!file.contains("/")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    public static List<String> listFolders(List<String> fullList, String folderPath) {
        final Set<String> files = Sets.newHashSet();
        if (folderPath.startsWith("/")) {
            folderPath = folderPath.substring(1);
        }
        if (!folderPath.isEmpty() && !folderPath.endsWith("/")) {
            folderPath = folderPath + "/";
        }
        for (String file : fullList) {
            if (file.startsWith(folderPath) && file.contains("/")) {
                file = file.substring(folderPath.length(), file.length());
                // "src/a/b.txt" under "src" splits into ["a", "b.txt"], so "a" is added; the set
                // drops duplicates and leaves the result order undefined.
                final String[] splits = file.split("/");
                // Only entries with a further path segment denote a folder
                if (splits.length > 1) {
                    files.add(splits[0]);
                }
            }
        }
        return Lists.newArrayList(files);
    }
}
