/*
 * Search step that finds the next position, at or after a start index, of any character in a fixed
 * set. invoke returns an (index, 1) pair, or null when no such character is found.
 */
package app.text.search;

import functions.BinaryFunction;

import runtime.Checks;
import runtime.LambdaBase;

import tuples.ValuePair;

/**
 * 字符搜索实现类。
 */
public final class CharIndexSearch extends LambdaBase implements BinaryFunction {
    public final char[] chars;
    public final boolean ignoreCase;

    public CharIndexSearch(char[] cs, boolean z) {
        super();
        this.chars = cs;
        this.ignoreCase = z;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        CharSequence charSequence = (CharSequence) p1;
        int intValue = ((Number) p2).intValue();
        Checks.checkNotNull(charSequence, "$this$$receiver");
        ValuePair result = null;
        int index = TextSearchUtils.indexOfAnyChar(intValue, charSequence, ignoreCase, chars);
        if (index >= 0) {
            // The length is 1 because a match here is always a single character.
            result = new ValuePair(index, 1);
        }
        return result;
    }
}
