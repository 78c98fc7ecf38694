/*
 * Writes a small EPUB from given OPF metadata, spine and table-of-contents fragments through
 * TestBooks.write, hands its bytes to a YomuDocument and parses a Book from them. It then checks
 * the fallbacks for creator, identifier and language, which item becomes the cover, the chapter
 * order, and that the chapter list survives an ObjectEncoder round trip.
 */
package com.solnolia.droid.cover;

import static org.junit.Assert.assertEquals;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.ObjectEncoder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

public class BookTest extends AppTest {

    private Book parse(String metadata, String spine, String navPoints) throws Exception {
        File epub = TestBooks.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"),
                metadata, spine, navPoints);
        YomuDocument document = new YomuDocument();
        // Book reads the document's stored bytes, not the path; each parse overwrites the same
        // book.epub.
        document.getDocumentData().setFile(FileUtils.readBytes(epub));
        return new Book(document, true);
    }

    @Test
    public void withoutAnAuthorRoleTheFirstCreatorIsTakenAndEmptyIdentifierIsUndefined() throws Exception {
        // Neither role is 'aut', so the first creator is expected. With no file-as given,
        // creatorFileAs repeats it, and both an empty identifier and a missing dc:language come
        // out as "und".
        Book book = parse("<dc:title>T</dc:title><dc:creator opf:role='ill'>First Person</dc:creator>"
                        + "<dc:creator opf:role='edt'>Second Person</dc:creator><dc:identifier id='id'/>",
                "<itemref idref='chap1'/>", TestBooks.navPoint("One", "chap1.xhtml"));

        assertEquals("First Person", book.creator);
        assertEquals("First Person", book.creatorFileAs);
        assertEquals("und", book.identifier);
        assertEquals("und", book.language);
    }

    @Test
    public void theCoverIsTheItemThatTheCoverMetaNamesThoughAnotherMetaComesFirst() throws Exception {
        // The only meta written is not the cover one and names chap1; the cover must still resolve
        // to cover.png rather than to that item.
        Book book = parse("<dc:title>T</dc:title><meta name='generator' content='chap1'/>",
                "<itemref idref='chap1'/>", TestBooks.navPoint("One", "chap1.xhtml"));

        assertEquals("cover.png", new File(book.cover).getName());
    }

    @Test
    public void chaptersFollowTheSpineThenTheContentsWithinOneFile() throws Exception {
        // The contents list Two first, but the order expected is the spine's. chap1 (spine index
        // 0) gives "One", then its anchor "a" as sub-entry 1; chap2 (spine index 1) gives "Two" as
        // chapter 2.
        Book book = parse("<dc:title>T</dc:title>", "<itemref idref='chap1'/><itemref idref='chap2'/>",
                TestBooks.navPoint("Two", "chap2.xhtml") + TestBooks.navPoint("One", "chap1.xhtml")
                        + TestBooks.navPoint("One, part a", "chap1.xhtml#a"));

        assertEquals(3, book.chapters.size());
        String[] titles = { "One", "One, part a", "Two" };
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], book.getChapter(i).title);
        assertEquals("a", book.getChapter(1).anchor);
        assertEquals(1, book.getChapter(1).subIndex);
        assertEquals(1, book.getChapter(2).spineIndex);
    }

    @Test
    public void theChapterListSurvivesTheCacheEncoding() throws Exception {
        Book book = parse("<dc:title>T</dc:title>", "<itemref idref='chap1'/><itemref idref='chap2'/>",
                TestBooks.navPoint("One", "chap1.xhtml") + TestBooks.navPoint("Two", "chap2.xhtml"));

        @SuppressWarnings("unchecked")
        ArrayList<Chapter> copy = (ArrayList<Chapter>) ObjectEncoder.deserialize(ObjectEncoder.serialize(book.chapters));

        assertEquals(2, copy.size());
        assertEquals("Two", copy.get(1).title);
        assertEquals(book.getChapter(1).path, copy.get(1).path);
        assertEquals(book.getChapter(1).length, copy.get(1).length);
    }
}
