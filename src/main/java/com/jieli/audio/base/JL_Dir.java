/*
 * Returns the names of the entries directly inside a directory, creating the directory and its
 * parents if missing. Every failure yields an empty list, so callers never get null.
 */
package com.jieli.audio.base;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JL_Dir {
    @NonNull
    public static List<String> getDirList(String dirName) {
        File dirFile = new File(dirName);
        // 如果文件夹不存在，则建立。
        if (!dirFile.exists()) {
            if (!dirFile.mkdirs()) {
                return new ArrayList<>();
            }
        }

        // The path exists but is a plain file.
        if (!dirFile.isDirectory()) {
            return new ArrayList<>();
        }

        File[] files = dirFile.listFiles();
        if (files == null || files.length==0) {
            return new ArrayList<String>();
        }

        List<String> list = new ArrayList<>();
        for (File x : files) {
            // Only bare names are kept, for files and subdirectories alike, in the unspecified
            // order that listFiles returns.
            list.add(x.getName());
        }
        return list;
    }
}
