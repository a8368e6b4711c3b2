/*
 * Builds a short context snippet from the end of a text: those of its last three paragraphs longer
 * than 20 characters, capped at the final 100 characters.
 */
package app.ui2;

public final class TextTrimmer {

    public static String lastParagraphs(String text) {
        String[] paragraphs = text.split("\n\n");
        // Text with no blank lines is split on single newlines instead.
        if (paragraphs.length == 1) paragraphs = text.split("\n");
        int start = Math.max(0, paragraphs.length - 3);
        StringBuilder context = new StringBuilder();
        for (int i = start; i < paragraphs.length; i++) {
            String p = paragraphs[i].trim();
            if (p.length() > 20) context.append(p).append("\n");
        }
        String result = context.toString().trim();
        if (result.length() > 100) result = result.substring(result.length() - 100);
        return result;
    }
}
