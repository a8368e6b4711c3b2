/*
 * Joins two strings with a newline between them, for use as a reduce step; both kinds do the same
 * join, so reducing a, b, c gives a, b and c on three lines.
 */
package app.ui;

import com.welvalia.generator.MainActivity;

import java.util.function.BinaryOperator;

public final class NewlineJoinOperator implements BinaryOperator {
    public final int kind;

    public NewlineJoinOperator(int i) {
        this.kind = i;
    }

    private static String joinWithNewline(String str, String str2) {
        // Operands must be Strings; a null second operand is appended as the text null.
        return str + '\n' + ((Object) str2);
    }

    private static String joinLines(String acc, String c) {
        return acc + '\n' + ((Object) c);
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return joinWithNewline((String) obj, (String) obj2);
            default:
                return joinLines((String) obj, (String) obj2);
        }
    }
}
