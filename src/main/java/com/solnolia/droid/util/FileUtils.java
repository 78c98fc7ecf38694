/*
 * Static helpers that move bytes between streams, files, zip archives, app raw resources and Java
 * serialization, turning any failure into a FileException whose message names the path.
 * copyPromoResource and copyStreamToFile both end in the private copyStream, which closes both
 * streams itself, while zipFiles, writeText, serializeToFile and unzipArchive close their streams
 * in finally blocks. deleteFile and deleteDirectoryContents call each other to remove a tree depth
 * first. Calls share no state, but the two resource loaders need the application context from
 * YomuApp to exist when they run.
 */
package com.solnolia.droid.util;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The boolean results are true whenever a method returns, because every failure is raised as
 * FileException instead.
 */
public final class FileUtils {

    /**
     * Checked exception for all helpers here; it stores only a message, and no cause is chained.
     */
    public static final class FileException extends Exception {
        public FileException() {
        }

        public FileException(String message) {
            super(message);
        }

    }

    /**
     * Streams the raw promo drawable into destination through copyStreamToFile, which truncates
     * any existing file. Any failure, including a missing app context, is rethrown with the
     * resource id and the path.
     */
    public static boolean copyPromoResource(File destination) throws FileException {
        try {
            InputStream in = YomuApp.getAppContext().getResources().openRawResource(R.drawable.yomu_promo);
            return copyStreamToFile(in, destination);
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not copy resource <%d> to <%s>+.",
                    R.drawable.yomu_promo, destination.getPath()));
        }
    }

    /**
     * Opening the FileOutputStream truncates destination. A FileException from copyStream is
     * replaced by this one, so the message names the file.
     */
    public static boolean copyStreamToFile(InputStream source, File destination) throws FileException {
        try {
            return copyStream(source, new FileOutputStream(destination));
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not copy data to file <%s>.", destination.getPath()));
        }
    }

    /**
     * Replaces destination's content with text, using the platform default charset through
     * FileWriter. An error while closing, which flushes the text, fails it too.
     */
    public static boolean writeText(String text, File destination) throws FileException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(destination));
            writer.write(text);
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not write text to file <%s>.", destination.getPath()));
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception exception) {
                throw new FileException(String.format(Locale.US, "Could not write text to file <%s>.", destination.getPath()));
            }
        }
        return true;
    }

    /**
     * Copies in 2048-byte chunks until read returns -1. With a non-empty buffer read never returns
     * 0, so the > 0 test stops at the same point. Both streams are closed here after a successful
     * copy, so callers must not reuse them.
     */
    private static boolean copyStream(InputStream source, OutputStream dest) throws FileException {
        try {
            byte[] buffer = new byte[2048];

            int read = 0;
            while ((read = source.read(buffer)) > 0) {
                dest.write(buffer, 0, read);
            }

            source.close();
            dest.close();

            return true;
        } catch (Exception exception) {
            throw new FileException("Could not copy data.");
        }
    }

    /**
     * File.delete fails on a non-empty directory, so a directory's contents are removed first. A
     * path that does not exist is a no-op.
     */
    public static void deleteFile(File file) throws FileException {
        try {
            if (file.exists()) {
                if (file.isDirectory()) {
                    deleteDirectoryContents(file);
                }
                file.delete();
            }
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not delete file <%s>.", file.getPath()));
        }
    }

    /**
     * Deletes each child through deleteFile, which recurses back here for subdirectories, and
     * leaves directory itself in place. For a/b/c.txt, clearing a deletes b, which first empties b
     * by deleting c.txt. A path that is not a directory is a no-op.
     */
    public static void deleteDirectoryContents(File directory) throws FileException {
        try {
            if (directory.isDirectory()) {
                // list returns null when the directory cannot be read; the loop then throws
                // NullPointerException, which is raised as FileException.
                String[] children = directory.list();
                for (int i = 0; i < children.length; i++) {
                    deleteFile(new File(directory, children[i]));
                }
            }
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not delete files in directory <%s>.", directory.getPath()));
        }
    }

    /**
     * Builds a flat archive with one entry per source, named by its last path segment, so folder
     * structure is dropped. An existing destination, even a directory tree, is removed first. A
     * directory given as a source fails when it is opened for reading.
     */
    public static boolean zipFiles(File destination, File[] sources) throws FileException {
        ZipOutputStream output = null;
        try {
            if (destination.exists()) deleteFile(destination);

            destination.createNewFile();

            output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));

            for (int i = 0; i < sources.length; ++i) {
                File source = sources[i];
                String path = source.getPath();
                // /data/files/a.txt becomes entry a.txt; a path with no slash gives lastIndexOf -1
                // and is kept whole. Two sources with the same file name produce a duplicate entry
                // name, which ZipOutputStream rejects, failing the whole call.
                path = path.substring(path.lastIndexOf("/") + 1);
                output.putNextEntry(new ZipEntry(path));

                int count;
                byte data[] = new byte[2048];
                BufferedInputStream input = new BufferedInputStream(new FileInputStream(source), 2048);
                while ((count = input.read(data, 0, 2048)) != -1) {
                    output.write(data, 0, count);
                }

                input.close();
            }
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not create zip archive <%s>.", destination.getPath()));
        } finally {
            try {
                // Closing writes the zip central directory, without which the archive cannot be
                // read, so a close failure fails the call.
                if (output != null) output.close();
            } catch (Exception exception) {
                throw new FileException(String.format(Locale.US, "Could not create zip archive <%s>.", destination.getPath()));
            }
        }

        return true;
    }

    /**
     * Extracts each entry under destination, creating missing directories and overwriting existing
     * files. Entries written before a failure stay on disk. FileExceptions raised inside the loop
     * are caught below and replaced by the generic unzip message.
     */
    public static boolean unzipArchive(File source, File destination) throws FileException {
        ZipInputStream zipInputStream = null;
        try {
            if (!source.exists()) {
                throw new FileException(String.format(Locale.US, "Archive <%s> does not exist.", source.getPath()));
            }
            if (!destination.exists()) {
                destination.mkdirs();
            }

            // The plain path is joined with each entry name to build the output file, and the
            // canonical path with a trailing separator is the prefix each resolved entry must
            // start with. The separator stops a sibling such as /out2/x from passing the test for
            // /out.
            String destinationPathSlash = destination.getPath() + '/';
            String destinationCanonicalPath = destination.getCanonicalPath() + File.separator;

            zipInputStream = new ZipInputStream(new FileInputStream(source));
            ZipEntry zentry = null;

            while ((zentry = zipInputStream.getNextEntry()) != null) {
                String fileName = zentry.getName();
                File outputFile = new File(destinationPathSlash, fileName);
                // reject entries that would end up outside the destination directory
                String outputFileCanonicalPath = outputFile.getCanonicalPath();
                // With destination /d, the entry ../e/f resolves to /e/f, which lacks the /d/
                // prefix, so extraction stops.
                if (!outputFileCanonicalPath.startsWith(destinationCanonicalPath)) {
                    throw new FileException(String.format(Locale.US, "Entry <%s> is outside of <%s>.",
                            fileName, destination.getPath()));
                }
                if (!zentry.isDirectory()) {
                    // A file entry can come before any entry for its folder, so the parent is
                    // created when it is needed.
                    File parentdir = outputFile.getParentFile();
                    if (parentdir != null && !parentdir.exists()){
                        parentdir.mkdirs();
                    }

                    byte[] buffer = new byte[2048];
                    FileOutputStream fileoutputstream = new FileOutputStream(outputFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileoutputstream, 2048);

                    int read = 0;
                    // read returns -1 at the end of the current entry rather than the archive, so
                    // this copies exactly one entry.
                    while ((read = zipInputStream.read(buffer)) > 0) {
                        bufferedOutputStream.write(buffer, 0, read);
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();

                    fileoutputstream.flush();
                    fileoutputstream.close();
                } else {
                    if (!outputFile.isDirectory()) {
                        outputFile.mkdirs();
                    }
                }
            }
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not unzip archive <%s>.", source.getPath()));
        } finally {
            // A failure while closing the archive is ignored and does not change the result.
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (Exception exception) {
                // pass
            }
        }

        return true;
    }

    /**
     * Loads the whole file into memory; an empty file gives an empty array.
     */
    public static byte[] readBytes(File source) throws FileException {
        try {
            InputStream inputStream = new FileInputStream(source);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            int read = 0;
            byte[] buffer = new byte[2048];
            while ((read = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
            }

            byte[] data = byteArrayOutputStream.toByteArray();

            inputStream.close();
            byteArrayOutputStream.close();

            return data;
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not convert file <%s> to bytes.", source.getPath()));
        }
    }

    /**
     * The \A delimiter matches only at the start of input, so next returns the entire file as one
     * token, decoded with the platform default charset. An empty file has no token, so next throws
     * and the call raises FileException instead of returning an empty string.
     */
    public static String readText(File file) throws FileException {
        try {
            Scanner s = new Scanner(file);
            String text = s.useDelimiter("\\A").next();
            s.close();

            return text;
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not get content of file <%s>.", file.getPath()));
        }
    }

    /**
     * Reads the raw icon drawable into a byte array. The finally block closes both streams on
     * success and on failure, ignoring close errors.
     */
    public static byte[] loadIconBytes() throws FileException {
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            inputStream = YomuApp.getAppContext().getResources().openRawResource(R.drawable.icn_yomu);
            byteArrayOutputStream = new ByteArrayOutputStream();

            int read = 0;
            byte[] buffer = new byte[2048];
            while ((read = inputStream.read(buffer, 0, 2048)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArrayOutputStream.flush();

            return byteArrayOutputStream.toByteArray();
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not convert resource <%d> to bytes.", R.drawable.icn_yomu));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception exception) {
                // pass
            }
        }
    }

    /**
     * Writes object with standard Java serialization, replacing any existing file;
     * deserializeFromFile reads it back. Every object reachable from it must also be Serializable,
     * or writeObject throws and the call raises FileException.
     */
    public static boolean serializeToFile(Serializable object, File file) throws FileException {
        ObjectOutput objectOutput = null;
        try {
            if (file.exists()) file.delete();

            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            objectOutput = new ObjectOutputStream(outputStream);

            objectOutput.writeObject(object);

            return true;
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not serialize object to file <%s>.", file.getPath()));
        } finally {
            try {
                if (objectOutput != null) {
                    // Closing flushes the buffered bytes to disk, so a failure here fails the call.
                    objectOutput.close();
                }
            } catch (Exception exception) {
                throw new FileException(String.format(Locale.US, "Could not serialize object to file <%s>.", file.getPath()));
            }
        }
    }

    /**
     * A missing file is not an error and returns null, so callers must treat null as no saved
     * data. Data written by a class that has since changed incompatibly fails in readObject and is
     * raised as FileException.
     */
    public static Object deserializeFromFile(File file) throws FileException {
        ObjectInput objectInput = null;
        Object object = null;
        try {
            if (file.exists()) {
                InputStream inputStream = new FileInputStream(file);
                InputStream bufferedInputStream = new BufferedInputStream(inputStream);
                objectInput = new ObjectInputStream(bufferedInputStream);

                object = objectInput.readObject();

                objectInput.close();
            }
            return object;
        } catch (Exception exception) {
            throw new FileException(String.format(Locale.US, "Could not deserialize file <%s> to object.", file.getPath()));
        } finally {
            try {
                if (objectInput != null) {
                    objectInput.close();
                }
            } catch (Exception exception) {
                // pass
            }
        }
    }

}
