/*
 * Writes minimal EPUB 2 archives for tests. epub fills a fixed set of Dublin Core metadata for a
 * title and author; write zips the given metadata, spine itemrefs and NCX navPoints together with
 * a container file, an OPF manifest, two XHTML chapters and the cover picture. The caller's
 * strings are placed into the XML as they are, so they must already be well-formed markup. Each
 * call replaces any file already at that path.
 */
package com.solnolia.droid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the small EPUBs the tests import: container, OPF, cover, NCX with two entries, two chapters. */
public final class TestBooks {
    /** A 2x2 red PNG. */
    public static final byte[] COVER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGO4o6EBRAwQCgAjrgSxn17XlQAAAABJRU5ErkJggg==");

    /**
     * The file name is the title with spaces turned into hyphens, so Book 1 becomes Book-1.epub in
     * dir. The identifier comes from title.hashCode(), so equal titles give equal identifiers. An
     * editor creator comes before the author creator, so only a reader that picks the creator by
     * its aut role shows the author that the editor test expects.
     */
    public static File epub(File dir, String title, String author) throws IOException {
        return write(new File(dir, title.replace(' ', '-') + ".epub"),
                "<dc:title>" + title + "</dc:title><dc:creator opf:role='edt'>Ed Itor</dc:creator>"
                        + "<dc:creator opf:role='aut' opf:file-as='" + fileAs(author) + "'>" + author + "</dc:creator>"
                        + "<dc:date>1865</dc:date><dc:publisher>Test Press</dc:publisher>"
                        + "<dc:identifier id='id'>urn:test:" + title.hashCode() + "</dc:identifier>"
                        + "<dc:language>en</dc:language><dc:description>A small test book.</dc:description>",
                "<itemref idref='chap1'/><itemref idref='chap2'/>",
                navPoint("Chapter One", "chap1.xhtml") + navPoint("Chapter Two", "chap2.xhtml"));
    }

    /** An EPUB with the given OPF metadata, spine itemrefs and NCX navPoints, over the same files. */
    public static File write(File file, String metadata, String spine, String navPoints) throws IOException {
        // The parent is created if needed; file must have a directory part, or getParentFile
        // returns null.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first, where EPUB readers look for it.
            put(zip, "mimetype", "application/epub+zip");
            // container.xml points at OEBPS/content.opf, the path of the next entry; changing one
            // of them means changing the other.
            put(zip, "META-INF/container.xml", "<?xml version='1.0'?><container version='1.0' "
                    + "xmlns='urn:oasis:names:tc:opendocument:xmlns:container'><rootfiles>"
                    + "<rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/>"
                    + "</rootfiles></container>");
            // The manifest ids ncx, picture, chap1 and chap2 are the ones the spine's toc, the
            // cover meta and the spine itemrefs refer to; a spine argument naming any other id
            // points at no file.
            put(zip, "OEBPS/content.opf", "<?xml version='1.0'?><package version='2.0' "
                    + "xmlns='http://www.idpf.org/2007/opf' unique-identifier='id'>"
                    + "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/' xmlns:opf='http://www.idpf.org/2007/opf'>"
                    + metadata + "<meta name='cover' content='picture'/></metadata><manifest>"
                    + "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/>"
                    + "<item id='picture' href='cover.png' media-type='image/png'/>"
                    + "<item id='chap1' href='chap1.xhtml' media-type='application/xhtml+xml'/>"
                    + "<item id='chap2' href='chap2.xhtml' media-type='application/xhtml+xml'/>"
                    + "</manifest><spine toc='ncx'>" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version='1.0'?><ncx xmlns='http://www.daisy.org/z3986/2005/ncx/' "
                    + "version='2005-1'><navMap>" + navPoints + "</navMap></ncx>");
            // chap1 carries an element with id a, and chap2 links back to chap1.xhtml, so the
            // tests have both an anchor and an internal link.
            put(zip, "OEBPS/chap1.xhtml", chapter("Chapter One", "<span id='a'>Down the rabbit hole.</span>"));
            put(zip, "OEBPS/chap2.xhtml", chapter("Chapter Two",
                    "The pool of tears. <a href='chap1.xhtml'>Back to the first chapter</a>."));
            // The cover bytes are written raw rather than through put, which would encode a String
            // as UTF-8.
            zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            zip.write(COVER);
        }
        // The try block has closed the zip, which writes its central directory, before the file is
        // returned.
        return file;
    }

    /**
     * Builds a navPoint with no id or playOrder attributes; title and src go in unescaped.
     */
    public static String navPoint(String title, String src) {
        return "<navPoint><navLabel><text>" + title + "</text></navLabel><content src='" + src + "'/></navPoint>";
    }

    /**
     * Splits at the last space: One Two Three gives "Three, One Two". A name without a space is
     * returned unchanged.
     */
    private static String fileAs(String author) {
        int space = author.lastIndexOf(' ');
        return space < 0 ? author : author.substring(space + 1) + ", " + author.substring(0, space);
    }

    private static String chapter(String title, String text) {
        return "<?xml version='1.0' encoding='utf-8'?><html xmlns='http://www.w3.org/1999/xhtml'><head><title>"
                + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    /**
     * Each entry ends when the next putNextEntry is called or when the stream is closed.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
