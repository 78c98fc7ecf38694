/*
 * Builds a shareable export of a document. buildHtml renders metadata, an embedded cover,
 * annotations grouped by chapter, rights text and an app footer into one self-contained HTML page.
 * buildFileBaseName derives the common file name stem from author and title. createSendIntent
 * writes that page alone and wraps it in a send intent, while exportZip writes the document's
 * stored bytes as an .epub next to the page and zips both. Both public methods delete leftover
 * files of the same name before writing, and both turn any exception into a logged error and a
 * null result.
 */
package com.solnolia.droid.cover;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.preferences.ExternalStorage;
import com.solnolia.droid.preferences.ExternalStorage.StorageLocation;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.Logger.AppLog;
import com.solnolia.droid.util.ObjectEncoder;
import com.solnolia.droid.util.TextUtil;
import com.solnolia.droid.data.model.YomuAnnotation;
import com.solnolia.droid.data.model.YomuDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class creates an export file for a given document.
 * 
 * Exporting means an EPUB file zipped together with an HTML
 * file. The export contains document meta data and annotations.
 */
public final class DocumentExporter {

    /**
     * Creates an HTML export file and creates an intent.
     * 
     * @return <code>null</code> on errors.
     */
    public static Intent createSendIntent(
                final YomuDocument document) {

        // Stays null when the file is missing after the write, so callers get null both on
        // exceptions and when nothing was written.
        Intent intent = null;

        try {
            // The base name ties the file to author and title, so exporting the same document
            // twice targets the same path.
            final String baseFileName = buildFileBaseName(document);
            final String htmlFileName = baseFileName + ".html";

            final File exportFile = ExternalStorage.fileIn(
                        StorageLocation.FILES, htmlFileName);
            final String htmlText = buildHtml(document);

            // A file from an earlier export is removed first, so the new text never mixes with
            // stale content.
            if (exportFile.exists()) {
                FileUtils.deleteFile(exportFile);
            }
            FileUtils.writeText(htmlText, exportFile);

            // Existence after writing serves as the success check before the intent is built.
            if (exportFile.exists()) {
                final Resources res =
                        YomuApp.getAppResources();
                // The subject reads as the app name in brackets followed by the title, for example
                // [AppName] My Book.
                final String title =
                        String.format(Locale.US,
                                    "[%s] %s",
                                    res.getString(R.string.app_name),
                                    document.getTitle());
                // The stream extra carries a file URI that points directly at the written HTML
                // file.
                final Uri uri = Uri.fromFile(exportFile);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } catch (Exception e) {
            // Any failure, whether in resource lookups, HTML building or file writes, is logged
            // and reported as null rather than thrown.
            AppLog.logError("Export", "send", e);
            return null;
        }
        return intent;
    }

    /**
     * Tries to create a ZIP export and returns the file.
     * 
     * @return <code>null</code> on errors.
     */
    public static File exportZip(
                final YomuDocument document) {

        // Set before any file work so that a completed run returns the archive path; every
        // exception path returns null instead.
        File exportFile = null;

        try {
            final String baseFileName = buildFileBaseName(document);
            final String zipFileName = baseFileName + ".zip";
            final String epubFileName = baseFileName + ".epub";
            final String htmlFileName = baseFileName + ".html";

            exportFile = ExternalStorage.fileIn(
                        StorageLocation.FILES, zipFileName);

            // Removes an archive left by an earlier export of the same author and title before the
            // new one is zipped.
            if (exportFile.exists()) {
                FileUtils.deleteFile(exportFile);
            }

            // create EPUB file
            final File epubFile = ExternalStorage.fileIn(
                        StorageLocation.FILES, epubFileName);
            if (epubFile.exists()) {
                FileUtils.deleteFile(epubFile);
            }

            // The EPUB is written from the bytes returned by loadDocumentFile, not copied from a
            // source path, so the archive holds exactly that content.
            final byte[] epubBuffer = document.loadDocumentFile();
            final InputStream bufferInput =
                        new ByteArrayInputStream(epubBuffer);
            FileUtils.copyStreamToFile(bufferInput, epubFile);

            // create HTML file
            final File htmlFile = ExternalStorage.fileIn(
                        StorageLocation.FILES, htmlFileName);
            // Uses the same builder as the send path, so the page inside the archive matches a
            // shared page.
            final String htmlText = buildHtml(document);

            if (htmlFile.exists()) {
                FileUtils.deleteFile(htmlFile);
            }

            FileUtils.writeText(htmlText, htmlFile);

            // create zip archive
            final File[] zipFiles = { epubFile, htmlFile };
            // The .epub and .html files stay in the files location after zipping; the next export
            // deletes them before writing new copies.
            FileUtils.zipFiles(exportFile, zipFiles);

        } catch (Exception e) {
            // Logged under the zip tag so archive failures can be told apart from HTML and send
            // failures.
            AppLog.logError("Export", "zip", e);
            return null;
        }
        return exportFile;
    }


    /**
     * Tries to create Export HTML file. Returns the HTML text.
     * @return Empty string on errors.
     */
    private static String buildHtml(
                final YomuDocument document) {

        // Falls back to an empty string on any failure, so callers always receive text to write.
        String htmlText = "";
        try {
            // get resources
            final Resources res =
                        YomuApp.getAppResources();
            // Annotation timestamps show day, full English month name, year and 24-hour time,
            // fixed to Locale.US whatever the device language.
            final DateFormat dateFormat =
                        new SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale.US);

            // get book information
            final Book book = new Book(document, true);

            // check for document meta
            final boolean isCover, isDate, isPublisher,
                        isSource, isDescription, isRights, isAnnotations;
            // A cover counts as present only when bytes were loaded and are non-empty; each text
            // field counts only when it has non-whitespace content.
            final byte[] buffer = document.loadDocumentCover();
            isCover = buffer != null && buffer.length > 0;
            isDate = document.getDate().trim().length() > 0;
            isPublisher = document.getPublisher().trim().length() > 0;
            isSource = document.getSource().trim().length() > 0;
            isDescription = document.getDescription().trim().length() > 0;
            isRights = document.getDocumentMeta().getRights().trim().length() > 0;
            // Any annotation at all turns on the annotations section and its top padding.
            isAnnotations = document.getAnnotations().size() > 0;

            // prepare template
            final String tmplBase = "<div style='max-width:480px;%s'>" +
                        "<table border='0' cellpadding='0' cellspacing='0' " +
                        "style='font-family:\"Helvetica Neue\", Helvetica, Arial, sans-serif; " +
                        "color:#000000; font-size:16px; line-height:21px; margin:0px; padding:0px;'>" +
                        "<tr><td width='%spx'>" +
                        "$DOC_COVER$</td><td align='left' valign='top' style='padding:0 0 0 %spx;'>" +
                        "$DOC_INFO$</td></tr>" +
                        "<tr><td colspan='2' style='padding:%spx 0 0 0;'>" +
                        "$DOC_DESCRIPTION$</td></tr>" +
                        "<tr><td colspan='2' style='padding:%spx 0 0 0;'>" +
                        "$DOC_ANNOTATIONS$</td></tr>" +
                        "<tr><td colspan='2' style='padding:%spx 0 0 0;'>" +
                        "$DOC_RIGHTS$</td></tr>" +
                        "<tr><td colspan='2' style='padding:30px 0 0 0;'>" +
                        "$FOOTER$</td></tr></table></div>";
            // The six slots fill the container margin, the cover column width, the gap left of the
            // info column, and the top padding of the description, annotations and rights rows;
            // absent sections get 0 so they add no space. Example: a cover and no description give
            // width 120, gap 10 and description padding 0.
            final String htmlHeader = String.format(
                        Locale.US,
                        tmplBase,
                        "margin:0 auto;",
                        isCover ? "120" : "0",
                        isCover ? "10" : "0",
                        isDescription ? "15" : "0",
                        isAnnotations ? "24" : "0",
                        isRights ? "24" : "0");

            // cover
            String htmlCover = "";
            // The image comes from CoverCache.exportCover, not from the raw cover bytes used for
            // the presence check, and is inlined as a PNG data URI so the page needs no separate
            // image file.
            if (isCover) {
                final byte[] cacheBuffer = CoverCache.exportCover(document);
                final String coverBase64 = ObjectEncoder.toBase64(cacheBuffer);
                final String tmplCover = "<img src='data:image/png;base64,%s' width='120' height='auto'/>";
                htmlCover = String.format(
                            Locale.US,
                            tmplCover,
                            coverBase64);
            }
            // Placeholders are filled with String.replace, which matches literally, so the dollar
            // signs need no escaping; content is inserted after String.format has run, so percent
            // signs in document text cannot disturb formatting.
            final String htmlCover2 = htmlHeader.replace(
                        "$DOC_COVER$", htmlCover);

            // info
            final String date =
                        isDate ? String.format(Locale.US,
                                    "%s<br/>", TextUtil.escapeHtml(document.getDate())) : "";
            // Date, publisher and source each end in a line break when present and collapse to
            // nothing when absent, so the grey info paragraph shows no blank lines.
            final String publisher =
                        isPublisher ? String.format(Locale.US,
                                    "%s<br/>", TextUtil.escapeHtml(document.getPublisher())) : "";
            final String source =
                        isSource ? String.format(Locale.US,
                                    "%s<br/>", TextUtil.escapeHtml(document.getSource())) : "";
            final String tmplInfo =
                        "<h2 style='font-size:18px; line-height:21px; font-weight:normal; " +
                        "font-style:italic; padding:15px 0 0 0; margin:0;'>%s</h2>" +
                        "<h1 style='font-size:18px; line-height:21px; font-weight:bold; " +
                        "padding:0; margin:0 0 6px 0;'>%s</h1>" +
                        "<p style='color:#666666; padding:6px 0 0 0; margin:0;'>%s%s%s</p>";
            // Author goes in the italic h2 above the bold title h1, and both are HTML-escaped like
            // every other document field.
            final String htmlInfo = String.format(
                        Locale.US,
                        tmplInfo,
                        TextUtil.escapeHtml(document.getAuthor()),
                        TextUtil.escapeHtml(document.getTitle()),
                        date,
                        publisher,
                        source);
            final String htmlInfo2 = htmlCover2.replace(
                        "$DOC_INFO$", htmlInfo);

            // description
            final String description = TextUtil.escapeHtml(document.getDescription());
            final String tmplDescription =
                        "<p style='padding:0; margin:0 0 6px 0;'>%s</p>";
            // Without non-whitespace description text the row stays empty and its top padding is
            // already 0.
            final String htmlDescription = isDescription ? String.format(
                        Locale.US,
                        tmplDescription,
                        description) : "";
            final String htmlDescription2 = htmlInfo2.replace(
                        "$DOC_DESCRIPTION$", htmlDescription);

            // annotations
            final StringBuilder annotationText = new StringBuilder();
            // The whole section, heading included, is omitted when the document has no
            // annotations.
            if (isAnnotations) {
                final String tmplAnnoTitle =
                            "<h3 style='font-size:16px; font-weight:bold; margin:0 0 3px 0; padding:0;'>%s</h3>";
                annotationText.append(String.format(
                            Locale.US,
                            tmplAnnoTitle,
                            res.getString(R.string.annotations_title)));

                // Relies on sorted order: annotations of one spine item must be adjacent, or a
                // chapter heading repeats each time the spine index switches back.
                final List<YomuAnnotation> annotations =
                            document.getAnnotationsSorted();
                // Starts at -1, so the first annotation emits a heading unless its own spine index
                // is -1.
                int state = -1;
                for (YomuAnnotation annotation : annotations) {
                    // chapter title?
                    if (annotation.getAnnotationState().getSpine() != state) {
                        state = annotation.getAnnotationState().getSpine();
                        // Scans chapters from index 0 and uses the title of the first one whose
                        // spineIndex matches. Example: annotations on spines 2, 2, 5 produce a
                        // heading for 2, two entries, a heading for 5, then one entry.
                        int first = 0;
                        while (book.getChapter(first).spineIndex != state) first++;
                        final String title = TextUtil.escapeHtml(book.getChapter(first).title);
                        final String tmplAnnoChapter =
                                    "<h4 style='font-size:16px; font-weight:bold; padding:12px 0 0 0; margin:0 0 9px 0;'>%s</h4>";
                        annotationText.append(String.format(
                                    Locale.US,
                                    tmplAnnoChapter, title));
                    }

                    // annotation text
                    final String annoText = TextUtil.escapeHtml(annotation.getText());
                    final String tmplAnnoText =
                                "<p style='margin:0 0 9px 0; padding:0;'>%s</p>";
                    annotationText.append(String.format(
                                Locale.US,
                                tmplAnnoText, annoText));

                    // note available?
                    final String annoNote = TextUtil.escapeHtml(annotation.getAnnotation());
                    // The note paragraph appears only when the escaped note has non-whitespace
                    // content; highlighted text and timestamp are always written.
                    if (annoNote.trim().length() > 0) {
                        final String tmplAnnoNote =
                                    "<p style='margin:0 0 9px 0; padding:0; color:#333333;'>%s</p>";
                        annotationText.append(String.format(
                                    Locale.US,
                                    tmplAnnoNote, annoNote));
                    }

                    // created
                    final String created = dateFormat.format(new Date(annotation.getCreated()));
                    // getCreated is passed to Date as milliseconds; the dotted bottom border of
                    // this paragraph separates each entry from the next.
                    final String tmplAnnoCreated =
                                "<p style='font-size:14px; line-height:18px; margin:0 0 11px 0; " +
                                "padding:0 0 12px 0; color:#666666; border-bottom:1px dotted #CCCCCC;'>%s</p>";
                    annotationText.append(String.format(
                                Locale.US,
                                tmplAnnoCreated, created));
                }
            }
            final String htmlAnnotations = annotationText.toString();
            final String htmlAnnotations2 = htmlDescription2.replace(
                        "$DOC_ANNOTATIONS$", htmlAnnotations);

            // rights
            final String rights = TextUtil.escapeHtml(document.getDocumentMeta().getRights());
            final String tmplRights =
                        "<p style='font-size:14px; line-height:15px; padding:0; margin:0 0 6px 0;'>%s</p>";
            // Rights text appears only when present, matching the 0 padding chosen for its row in
            // the header.
            final String htmlRights = isRights ? String.format(
                        Locale.US,
                        tmplRights,
                        rights) : "";
            final String htmlRights2 = htmlAnnotations2.replace(
                        "$DOC_RIGHTS$", htmlRights);

            // footer
            final String iconBase64 = ObjectEncoder.toBase64(FileUtils.loadIconBytes());
            // The footer links to the site string resource and inlines the app icon as a 45-pixel
            // PNG data URI next to the app name and claim.
            final String tmplFooter =
                        "<p style='padding:0; margin:0;'><a href='%s' style='color:#000000; text-decoration:none'>" +
                        "<img src='data:image/png;base64,%s' width='45' height='45' style='display:block; float:left; margin:0 6px 0 0;'/>" +
                        "<div style='padding:6px 0 0 0; line-height:15px;'>" +
                        "<span style='display:inline-block; margin:0 0 3px 0; font-weight:bold'>%s</span><br/>" +
                        "<span style='color:#2D2D2D;'>%s</span></div></a></p>";
            final String htmlFooter = String.format(
                        Locale.US,
                        tmplFooter,
                        res.getString(R.string.link_site),
                        iconBase64,
                        res.getString(R.string.app_name),
                        res.getString(R.string.app_claim));
            final String htmlFooter2 = htmlRights2.replace(
                        "$FOOTER$", htmlFooter);

            // template
            final String template =
                        "<!DOCTYPE html><html><head><meta charset='utf-8' /><title>%s - %s</title>" +
                        "</head><body style='padding:30px; margin:0;'>%s</body></html>";

            // The outer page titles itself as title, dash, author, and wraps the fully substituted
            // table in a padded body.
            htmlText = String.format(
                        Locale.US,
                        template,
                        TextUtil.escapeHtml(document.getTitle()),
                        TextUtil.escapeHtml(document.getAuthor()),
                        htmlFooter2);
        } catch (Exception e) {
            // Logged under the html tag; callers see only the empty string.
            AppLog.logError("Export", "html", e);
            return "";
        }
        return htmlText;
    }

    /**
     * Creates the base file name.
     * This does not contain a file extension.
     */
    private static String buildFileBaseName(
                final YomuDocument document) {

        // Spaces and both forward and back slashes become hyphens so the name cannot split into
        // directories, and author and title are joined by an underscore. Example: author Some
        // Author and title Part 1/2 give Some-Author_Part-1-2. All other characters pass through
        // unchanged.
        return String.format(
                    Locale.US,
                    "%s_%s",
                    document.getAuthor().replaceAll(" ", "-").replaceAll("[/\\\\]", "-"),
                    document.getTitle().replaceAll(" ", "-").replaceAll("[/\\\\]", "-"));
    }
}
