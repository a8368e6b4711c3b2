package o5;

import n5.d_2;
import n5.m_2;
import n5.m_2$a;

/**
 * Returns the same m_2 for every d_2 argument. The argument is ignored.
 */
public final class a_2 implements m_2.b_2 {
    public final m_2 a;

    public a_2(m_2$a listener) {
        a = listener;
    }

    @Override public final m_2 a(d_2 it) {
        return a;
    }
}
