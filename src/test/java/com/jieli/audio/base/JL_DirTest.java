/*
 * Checks that JL_DirTest's target, JL_Dir.getDirList, returns the bare names of a folder's
 * entries, files and subfolders alike, and an empty list for a path that is missing or is a plain
 * file.
 */
package com.jieli.audio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class JL_DirTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsFileNamesAndCreatesAMissingFolder() throws Exception {
        File dir = tmp.newFolder("music");
        new File(dir, "a.mp3").createNewFile();
        new File(dir, "sub").mkdir();
        List<String> names = JL_Dir.getDirList(dir.getPath());
        // The names are compared as sets so the test does not depend on the list's order.
        assertEquals(new HashSet<>(Arrays.asList("a.mp3", "sub")), new HashSet<>(names));

        File missing = new File(tmp.getRoot(), "x/y");
        assertEquals(Collections.emptyList(), JL_Dir.getDirList(missing.getPath()));
        // Listing a missing nested path also creates it, parents included, as a directory.
        assertTrue(missing.isDirectory());

        assertEquals(Collections.emptyList(), JL_Dir.getDirList(new File(dir, "a.mp3").getPath()));
    }
}
