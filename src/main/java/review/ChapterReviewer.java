package review;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Review of a generated chapter: the issues found, what to do about them, and a score.
 */
public final class ChapterReviewer {

    /** type names the check; severity runs from 1 (worst) to 4 (minor). */
    public static final class Issue {
        public final int type;
        public final int severity;
        public final String message;

        public Issue(int type, int severity, String message) {
            this.type = type;
            this.severity = severity;
            this.message = message;
        }

        /** A general issue of middle severity. */
        public Issue(String message) {
            this(0, 2, message);
        }
    }

    /** Starts at 100 and passed; each issue costs 40, 30, 20 or 10 points by severity. */
    public static final class ReviewResult {
        public boolean passed = true;
        public double score = 100.0d;
        public final List<Issue> issues = new ArrayList<>();
        public final List<String> suggestions = new ArrayList<>();

        /** Below 60 points the chapter no longer passes. */
        public void addIssue(Issue issue) {
            issues.add(issue);
            score = Math.max(0.0d, score - 10.0d * (5 - Math.max(1, Math.min(4, issue.severity))));
            passed = score >= 60.0d;
        }

        public void addSuggestion(String suggestion) {
            if (!suggestions.contains(suggestion)) suggestions.add(suggestion);
        }
    }

    /**
     * Jaccard similarity of the two texts' sets of adjacent character pairs, from 0 (nothing
     * shared) to 1 (same pairs). Two empty texts count as equal.
     */
    public static double similarity(String a, String b) {
        Set<String> pairsA = pairs(a);
        Set<String> pairsB = pairs(b);
        if (pairsA.isEmpty() && pairsB.isEmpty()) return 1.0d;
        Set<String> union = new HashSet<>(pairsA);
        union.addAll(pairsB);
        pairsA.retainAll(pairsB);
        return (double) pairsA.size() / union.size();
    }

    private static Set<String> pairs(String text) {
        Set<String> pairs = new HashSet<>();
        for (int i = 0; text != null && i + 1 < text.length(); i++) {
            pairs.add(text.substring(i, i + 2));
        }
        return pairs;
    }
}
