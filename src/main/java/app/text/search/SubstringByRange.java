/*
 * Maps an IndexRange to the part of one fixed character sequence that it covers, using
 * TextSearchUtils.substring, so ranges can be turned into substrings.
 */
package app.text.search;

import functions.UnaryFunction;

import ranges.IndexRange;

import runtime.Checks;
import runtime.LambdaBase;

public final class SubstringByRange extends LambdaBase implements UnaryFunction {
    public final CharSequence sequence;

    public SubstringByRange(CharSequence charSequence) {
        super();
        this.sequence = charSequence;
    }

    @Override
    public final Object invoke(Object p1) {
        IndexRange it = (IndexRange) p1;
        Checks.checkNotNull(it, "it");
        return TextSearchUtils.substring(this.sequence, it);
    }
}
