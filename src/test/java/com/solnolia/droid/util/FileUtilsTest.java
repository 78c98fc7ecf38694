/*
 * Checks FileUtils' zip handling: unzipping refuses an entry whose name leads out of the
 * destination, and zipping keeps one entry per source file.
 */
package com.solnolia.droid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.solnolia.droid.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtilsTest extends AppTest {

    @Test
    public void unzipRefusesAnEntryOutsideTheDestination() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File archive = new File(dir, "evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // Relative to dir/out, this name resolves to dir/escaped.txt, the file checked below.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
        }
        try {
            FileUtils.unzipArchive(archive, new File(dir, "out"));
            fail();
        } catch (FileUtils.FileException expected) {
        }
        // Nothing may be written before the refusal.
        assertFalse(new File(dir, "escaped.txt").exists());
    }

    @Test
    public void zipHoldsEverySource() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File[] sources = { new File(dir, "a.txt"), new File(dir, "b.txt"), new File(dir, "c.txt") };
        for (File source : sources) {
            // Each file holds its own name as text.
            FileUtils.writeText(source.getName(), source);
        }
        File archive = new File(dir, "all.zip");
        FileUtils.zipFiles(archive, sources);
        try (ZipFile zip = new ZipFile(archive)) {
            // size() counts entries: one per source, with none merged or dropped.
            assertEquals(3, zip.size());
        }
    }
}
