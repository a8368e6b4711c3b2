/*
 * Scores chapter mentions by how relevant they are to a current chapter. importFrom turns a parsed
 * document's mentions into ScoredEntry objects in entries, and its related notes into entries with
 * chapter 0 in relatedEntries. applyRelevanceScores then updates each entry's status and score
 * against a chapter's content, and averageScore reduces any list of entries to one mean score.
 */
package app.context;

import java.util.ArrayList;
import java.util.Iterator;

import story.StoryModel;

public final class ChapterAnalyzer {
    /**
     * Mutable scoring record that applyRelevanceScores rewrites in place; status and score are
     * changed together, in the pairs 3/1.0, 2/0.5 and 2/0.3.
     */
    public static final class ScoredEntry {
        public String text;
        public int chapter;
        public int status;
        public double score;

        public ScoredEntry(String text, int chapter) {
            this.text = text;
            this.chapter = chapter;
            // A new entry starts at status 1 with score 0, so an entry that no rule matches stays
            // at that state.
            this.status = 1;
            this.score = 0.0D;
        }
    }
    public int currentChapter;
    public ArrayList<ScoredEntry> entries;
    public int index;
    public ArrayList relatedEntries;
    public ArrayList<ScoredEntry> history;

    public ChapterAnalyzer(int currentChapter) {
        this.entries = new ArrayList();
        this.history = new ArrayList();
        this.relatedEntries = new ArrayList();
        this.index = 0;
        this.currentChapter = currentChapter;
    }

    /**
     * Skips entries already at status 3, so a matched entry keeps score 1.0 on later calls. An
     * entry at or before the current chapter whose text occurs in content gets 1.0. An earlier
     * entry whose text is absent gets 0.5, but a same-chapter miss is left unchanged. An entry one
     * or two chapters ahead gets 0.3. With current chapter 5, a chapter-7 entry gets 0.3 and a
     * chapter-8 entry is untouched.
     */
    public static void applyRelevanceScores(int currentChapter, String content, ArrayList entries) {
        Iterator iterator = entries.iterator();

        while (true) {
            while (true) {
                ScoredEntry entry;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    entry = (ScoredEntry) iterator.next();
                } while (entry.status == 3);

                if (currentChapter >= entry.chapter) {
                    if (content.contains(entry.text)) {
                        entry.status = 3;
                        entry.score = 1.0D;
                    } else if (currentChapter > entry.chapter) {
                        entry.status = 2;
                        entry.score = 0.5D;
                    }
                } else if (currentChapter >= entry.chapter - 2) {
                    entry.status = 2;
                    entry.score = 0.3D;
                }
            }
        }
    }

    /**
     * An empty list returns 0 instead of dividing by zero. Scores 1.0, 0.5 and 0.3 average to 0.6.
     */
    public static double averageScore(ArrayList scores) {
        if (scores.isEmpty()) {
            return 0.0D;
        } else {
            double total = 0.0D;
            for (Object score : scores) {
                total += ((ScoredEntry) score).score;
            }
            return total / (double) scores.size();
        }
    }

    public final void importFrom(StoryModel.ParsedDocument parsedDoc) {
        for (Object mentionObj : parsedDoc.mentions) {
            StoryModel.ChapterMention mention = (StoryModel.ChapterMention) mentionObj;
            entries.add(new ScoredEntry(mention.text, mention.chapter));
        }

        for (Object noteObj : parsedDoc.relatedNotes) {
            StoryModel.RelatedNote note = (StoryModel.RelatedNote) noteObj;
            relatedEntries.add(new ScoredEntry(note.text, 0));
        }
    }
}
