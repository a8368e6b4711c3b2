/*
 * Search step that finds, from a start index onward, the first position where any string of a list
 * begins, and returns that position with the matched length, or null. A case-sensitive search for
 * a single string goes straight to TextSearchUtils.indexOf. Every other search scans position by
 * position and tries each list string in order at each position. The matcher used depends on
 * whether the text is a String or some other CharSequence.
 */
package app.text.search;

import functions.BinaryFunction;

import ranges.IndexProgression;
import ranges.IndexRange;

import runtime.Checks;
import runtime.LambdaBase;

import tuples.ValuePair;

import java.util.List;
import java.util.NoSuchElementException;

public final class StringListSearch extends LambdaBase implements BinaryFunction {

    public final List<String> strings;

    public final boolean ignoreCase;

    public StringListSearch(List<String> list, boolean z) {
        super();
        this.strings = list;
        this.ignoreCase = z;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        CharSequence charSequence = (CharSequence) p1;
        int startIndex = ((Number) p2).intValue();
        Checks.checkNotNull(charSequence, "$this$$receiver");
        List<String> list = strings;
        boolean z = ignoreCase;
        ValuePair match;
        search:
        {
            // This fast path applies only when case matters and there is exactly one candidate;
            // with ignoreCase set, even a single string takes the scan below.
            if (!z && list.size() == 1) {
                int size = list.size();
                if (size == 0) throw new NoSuchElementException("List is empty.");
                if (size != 1) throw new IllegalArgumentException("List has more than one element.");
                String needle = list.get(0);
                int index = TextSearchUtils.indexOf(charSequence, needle, startIndex, false, 4);
                match = index >= 0 ? new ValuePair(Integer.valueOf(index), needle) : null;
            } else {
                // A negative start is clamped to 0 before the range is built, so the scan and the
                // returned index never drop below zero.
                IndexProgression range = new IndexRange(startIndex = startIndex < 0 ? 0 : startIndex, charSequence.length());
                if (charSequence instanceof String) {
                    int last = range.last;
                    int step = range.step;
                    // The loop runs only when the range is non-empty for its step direction;
                    // otherwise there is no position to test and the result is null.
                    if ((step > 0 && startIndex <= last) || (step < 0 && last <= startIndex)) {
                        while (true) {
                            String hit = null;
                            // List order breaks ties: at a given position the first matching
                            // string wins. With ["ab", "abc"] over "xabc" from 0, index 0 fails
                            // and index 1 matches "ab", so the result is (1, 2).
                            for (String s : list) {
                                if (TextRegionMatcher.regionMatches(0, startIndex, s.length(), s, (String) charSequence, z)) {
                                    hit = s;
                                    break;
                                }
                            }
                            if (hit != null) {
                                match = new ValuePair(startIndex, hit);
                                break;
                            }
                            // The scan stops after testing the last index, so an empty list, or no
                            // match anywhere, gives null.
                            if (startIndex == last) {
                                match = null;
                                break;
                            }
                            startIndex += step;
                        }
                    } else {
                        match = null;
                    }
                } else {
                    int last2 = range.last;
                    int step2 = range.step;
                    if ((step2 > 0 && startIndex <= last2) || (step2 < 0 && last2 <= startIndex)) {
                        while (true) {
                            String hit = null;
                            for (String s : list) {
                                // Same scan as the String branch, but through the CharSequence
                                // matcher.
                                if (TextSearchUtils.regionMatches(s, 0, charSequence, startIndex, s.length(), z)) {
                                    hit = s;
                                    break;
                                }
                            }
                            if (hit != null) {
                                match = new ValuePair(startIndex, hit);
                                break;
                            }
                            if (startIndex == last2) {
                                match = null;
                                break;
                            }
                            startIndex += step2;
                        }
                    } else {
                        match = null;
                    }
                }
            }
        }

        if (match == null) {
            return null;
        } else {
            // Turns the (index, matched string) pair into (index, length) for the caller.
            return new ValuePair(match.first, Integer.valueOf(((String) match.second).length()));
        }
    }
}
