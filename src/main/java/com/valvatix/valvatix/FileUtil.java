/*
 * Collects the regular files of one directory whose names end in a suffix, as absolute paths in
 * sorted order.
 */
package com.valvatix.valvatix;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File listing helper.
 */
public class FileUtil {

    /** Absolute paths of the files in dir whose names end with suffix, sorted; empty if dir is missing. */
    public static List<String> listFiles(File dir, String suffix) {
        List<String> paths = new ArrayList<>();
        // File.listFiles returns null when dir is not a directory or cannot be read, and that case
        // yields the empty list.
        File[] files = dir.listFiles();
        if (files == null)
            return paths;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(suffix))
                paths.add(file.getAbsolutePath());
        }
        Collections.sort(paths);
        return paths;
    }
}
