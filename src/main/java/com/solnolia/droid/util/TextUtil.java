/*
 * Normalizes text with clean and escapes it for HTML with escapeHtml; both turn null into an empty
 * string.
 */
package com.solnolia.droid.util;

/**
 * Prepares annotated text for the clipboard, the screen and the export HTML.
 */
public final class TextUtil {

    /**
     * Folds every run of white space (line breaks, tabs) to one space and trims the ends.
     * Returns an empty string for <code>null</code>.
     */
    public static String clean(
                final String text) {

        if (text == null)
            return "";

        // Example: "  a\n\tb  " becomes " a b " and then "a b".
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * The cleaned text, ready to be shown in a list.
     */
    public static CharSequence formatText(
                final String text) {

        // Returns the cleaned String, so null still gives an empty string.
        return clean(text);
    }

    /**
     * Escapes the characters that HTML gives a meaning to. Returns an empty string for
     * <code>null</code>.
     */
    public static String escapeHtml(
                final String text) {

        if (text == null)
            return "";

        final StringBuilder html = new StringBuilder(text.length());
        // Each character is escaped on its own, so existing entities are escaped again: "&amp;"
        // becomes "&amp;amp;".
        for (char c : text.toCharArray()) {
            switch (c) {
                // Example: "a<b & c" becomes "a&lt;b &amp; c".
                case '&': html.append("&amp;"); break;
                case '<': html.append("&lt;"); break;
                case '>': html.append("&gt;"); break;
                case '"': html.append("&quot;"); break;
                case '\'': html.append("&#39;"); break;
                default: html.append(c);
            }
        }
        return html.toString();
    }
}
