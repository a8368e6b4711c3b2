package app.ui2;

/**
 * One planned chapter of a batch outline: its title and the plot line the AI gave for it.
 */
public final class ChapterRecord {
    public final String title;
    public final String plot;

    public ChapterRecord(String title, String plot) {
        this.title = title;
        this.plot = plot;
    }
}
