/*
 * Holds one anchor, v0, chosen by the orientation value w0 (1 selects K, anything else selects L).
 * The constructor and N put that anchor alone into T and into every slot of S. M copies the
 * anchor's resolved value into b0 or c0. b writes the anchor's equations to the system, using the
 * first of three settings that is present: an offset t0 from the start side, an offset u0 from the
 * end side, or a ratio s0.
 */
package p;

public final class f_2 extends d_2 {

    /**
     * The value -1 means unset for s0, t0 and u0. The checks in b read only these sentinels.
     */
    public float s0 = -1.0f;
    public int t0 = -1;
    public int u0 = -1;
    public int w0 = 0;
    public c v0 = this.L;

    /**
     * A one-shot flag checked in b. When it is set and v0.c is true, the anchor is pinned and the
     * flag is cleared.
     */
    public boolean x0 = false;
    public f_2() {
        this.T.clear();
        this.T.add(v0);
        int count = this.S.length;
        for (int i = 0; i < count; i++) {
            this.S[i] = v0;
        }
    }

    @Override
    public final boolean c() {
        return true;
    }

    @Override
    public final boolean y() {
        return this.x0;
    }

    @Override
    public final boolean z() {
        return this.x0;
    }

    @Override
    public final void M(n.d_2 system, boolean horizontalVisible) {
        // There is nothing to resolve against without a parent.
        if (W == null) return;
        int localizedValue = n.d_2.o(this.v0);
        if (this.w0 == 1) {
            this.b0 = localizedValue;
            this.c0 = 0;
            H(W.i());
            K(0);
        } else {
            this.b0 = 0;
            this.c0 = localizedValue;
            K(W.o());
            H(0);
        }
    }

    @Override
    public final c g(c.a_2 type) {
        switch (type.ordinal()) {
            case 1:
            case 3:
                if (this.w0 == 1) {
                    return this.v0;
                }
                return null;
            case 2:
            case 4:
                if (this.w0 == 0) {
                    return this.v0;
                }
                return null;
            default:
                return null;
        }
    }

    public final void N(int orientationA) {
        // Returning early when the orientation is unchanged keeps T and S from being rebuilt for
        // nothing.
        if (this.w0 == orientationA) {
            return;
        }
        this.w0 = orientationA;
        this.T.clear();
        this.v0 = this.w0 == 1 ? this.K : this.L;
        this.T.add(this.v0);
        int count = this.S.length;
        for (int i = 0; i < count; i++) {
            this.S[i] = this.v0;
        }
    }

    @Override
    public final void b(n.d_2 system, boolean b) {
        e_2 parent = (e_2) W;
        if (parent == null) {
            return;
        }
        c left = parent.g(c.a_2.LEFT);
        c right = parent.g(c.a_2.RIGHT);
        d_2 parentWidget = W;
        // The parent's V[0] (or V[1] when w0 is 0) equal to 2 enables the extra f constraints,
        // with strength 5, that keep the anchor between the start and end variables.
        boolean parentFlexible = parentWidget != null && parentWidget.V[0] == 2;
        // When w0 is 0, the start and end sides switch from LEFT/RIGHT to TOP/BOTTOM, matching the
        // L anchor chosen by N.
        if (this.w0 == 0) {
            left = parent.g(c.a_2.TOP);
            right = parent.g(c.a_2.BOTTOM);
            d_2 parentWidget2 = W;
            parentFlexible = parentWidget2 != null && parentWidget2.V[1] == 2;
        }
        n.g_2 parentRight;
        n.g_2 parentAnchor;
        n.g_2 local;
        // The anchor variable is fixed to anchor.c(). Only the f relations to the parent edges are
        // added, and clearing x0 means the next call takes the normal path.
        if (this.x0 && this.v0.c) {
            c anchor = this.v0;
            n.g_2 variable = system.l(anchor);
            system.d(variable, anchor.c());
            if (this.t0 != -1) {
                if (parentFlexible) {
                    n.g_2 endVariable = system.l(right);
                    system.f(endVariable, variable, 0, 5);
                }
            } else if (this.u0 != -1 && parentFlexible) {
                n.g_2 endVariable = system.l(right);
                n.g_2 startVariable = system.l(left);
                system.f(variable, startVariable, 0, 5);
                system.f(endVariable, variable, 0, 5);
            }
            this.x0 = false;
            return;
        }
        if (this.t0 != -1) {
            parentAnchor = system.l(this.v0);
            parentRight = system.l(left);
            // The anchor is tied to the start side with offset t0 at strength 8. For example, t0
            // of 20 places it 20 from that side.
            system.e(parentAnchor, parentRight, this.t0, 8);
            if (parentFlexible) {
                local = system.l(right);
                system.f(local, parentAnchor, 0, 5);
            }
        } else if (this.u0 != -1) {
            parentAnchor = system.l(this.v0);
            local = system.l(right);
            // The offset is negated because it is measured back from the end side. For example, u0
            // of 30 gives an offset of -30 from right.
            system.e(parentAnchor, local, -this.u0, 8);
            if (parentFlexible) {
                parentRight = system.l(left);
                system.f(parentAnchor, parentRight, 0, 5);
                system.f(local, parentAnchor, 0, 5);
            }
        } else if (this.s0 != -1.0f) {
            n.g_2 anchorVariable = system.l(this.v0);
            n.g_2 endVariable = system.l(right);
            float ratio = this.s0;
            // The row puts a coefficient of -1 on the anchor and s0 on the end variable, relating
            // the anchor to s0 times the end. This path is used only when both t0 and u0 are
            // unset.
            n.b_2 row = system.m();
            row.d.d(anchorVariable, -1.0f);
            row.d.d(endVariable, ratio);
            system.c(row);
        }
    }
}
