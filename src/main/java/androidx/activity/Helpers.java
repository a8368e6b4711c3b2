/*
 * Stateless static helpers for lookups and formatting: 1-based ordinals become label strings,
 * Android view visibility converts to and from a four-state ordinal that a() then applies to a
 * view, payment result codes convert to status ordinals and their messages, and short string
 * concatenations are wrapped as calls. Nothing is stored between calls, so the methods can run in
 * any order. C, c, d and a share one state numbering, and b, g and i share another.
 */
package androidx.activity;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * String and view helpers that the app calls.
 */
public final class Helpers {

    /**
     * Ordinals 1 to 3 map to names; 0 and anything above 3 yield the four-character string "null",
     * not a null reference.
     */
    public static String B(final int n) {
        if (n == 1) {
            return "NONE";
        }
        if (n == 2) {
            return "ADDING";
        }
        if (n != 3) {
            return "null";
        }
        return "REMOVING";
    }

    /**
     * Names the view-state ordinals that c and d produce and a consumes; any value outside 1 to 4
     * gives the string "null".
     */
    public static String C(final int n) {
        if (n == 1) {
            return "REMOVED";
        }
        if (n == 2) {
            return "VISIBLE";
        }
        if (n == 3) {
            return "GONE";
        }
        if (n != 4) {
            return "null";
        }
        return "INVISIBLE";
    }

    /**
     * Token ordinals run from 1 to 10; any other value falls through to the string "null".
     */
    public static String D(final int n) {
        if (n == 1) {
            return "BEGIN_ARRAY";
        }
        if (n == 2) {
            return "END_ARRAY";
        }
        if (n == 3) {
            return "BEGIN_OBJECT";
        }
        if (n == 4) {
            return "END_OBJECT";
        }
        if (n == 5) {
            return "NAME";
        }
        if (n == 6) {
            return "STRING";
        }
        if (n == 7) {
            return "NUMBER";
        }
        if (n == 8) {
            return "BOOLEAN";
        }
        if (n == 9) {
            return "NULL";
        }
        if (n != 10) {
            return "null";
        }
        return "END_DOCUMENT";
    }

    /**
     * Ordinals 1 to 8 have names; anything else returns the string "null", the same fallback as B
     * and C.
     */
    public static String E(final int n) {
        if (n == 1) {
            return "UNKNOWN";
        }
        if (n == 2) {
            return "HORIZONTAL_DIMENSION";
        }
        if (n == 3) {
            return "VERTICAL_DIMENSION";
        }
        if (n == 4) {
            return "LEFT";
        }
        if (n == 5) {
            return "RIGHT";
        }
        if (n == 6) {
            return "TOP";
        }
        if (n == 7) {
            return "BOTTOM";
        }
        if (n != 8) {
            return "null";
        }
        return "BASELINE";
    }

    /**
     * 按操作的最终状态移除视图或设置其可见性
     */
    public static final void a(final int i, final View view) {
        // i uses the numbering C labels, and 0 reaches the throw null below, raising
        // NullPointerException. Subtracting one lets each nested test peel off one state: i=1
        // gives i2=0 and removal, 2 sets VISIBLE, 3 GONE, 4 INVISIBLE, and anything above 4
        // returns with the view untouched.
        if (i != 0) {
            final int i2 = i - 1;
            if (i2 != 0) {
                if (i2 != 1) {
                    if (i2 != 2) {
                        if (i2 != 3) {
                            return;
                        } else {
                            // The isLoggable guard means the message is only built when verbose
                            // logging is on for the "FragmentManager" tag.
                            if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                                Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
                            }
                            view.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                            Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
                        }
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                        Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
                    }
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                // Removal goes through the parent, so a view that has no parent is left as it is
                // and the method simply returns.
                final ViewGroup viewGroup = (ViewGroup) view.getParent();
                if (viewGroup != null) {
                    if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                        Log.v("FragmentManager", "SpecialEffectsController: Removing view " + view + " from container " + viewGroup);
                    }
                    viewGroup.removeView(view);
                    return;
                }
            }
            return;
        }
        throw null;
    }

    /**
     * 将支付返回码转换为状态序号
     */
    public static int b(final int n) {
        // Example: 9000 gives 1 and 4001 gives 6, while any unlisted code, 4000 included, falls to
        // 2. Paired with g, ordinals 1 to 8 round-trip except 5: g(5) is 6007, which is not listed
        // here, so it comes back as 2.
        if (n != 4001) {
            if (n == 5000) {
                return 7;
            }
            if (n == 8000) {
                return 8;
            }
            if (n == 9000) {
                return 1;
            }
            if (n == 6001) {
                return 3;
            }
            if (n == 6002) {
                return 4;
            }
            return 2;
        }
        return 6;
    }

    public static int c(final int n) {
        // Takes Android View visibility (VISIBLE 0, INVISIBLE 4, GONE 8) and returns the ordinal C
        // names: 0 gives 2, 4 gives 4, 8 gives 3. Any other value throws IllegalArgumentException,
        // for example "Unknown visibility 5".
        if (n != 0) {
            if (n == 4) {
                return 4;
            }
            if (n == 8) {
                return 3;
            }
            throw new IllegalArgumentException(l("Unknown visibility ", n));
        }
        return 2;
    }

    public static int d(final View view) {
        // A view that is VISIBLE but fully transparent counts as 4, the INVISIBLE ordinal, because
        // it shows nothing. Otherwise c decides, so visibility 0 with alpha 0.5 gives c(0) = 2.
        if (view.getAlpha() == 0.0f && view.getVisibility() == 0) {
            return 4;
        }
        return c(view.getVisibility());
    }

    public static int e(final int n) {
        // Inputs 1 to 15 map to distinct values in no running order (7 gives 12, 9 gives 3), and
        // 16 gives -1. Any other input, 0 included, throws NullPointerException through throw
        // null. The accepted range is the same 1 to 16 that h accepts.
        switch (n) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 12;
            case 8:
                return 8;
            case 9:
                return 3;
            case 10:
                return 13;
            case 11:
                return 11;
            case 12:
                return 9;
            case 13:
                return 10;
            case 14:
                return 15;
            case 15:
                return 20;
            default:
                if (n == 16) {
                    return -1;
                }
                throw null;
        }
    }

    /**
     * Only 1 to 6 are accepted; any other value throws NullPointerException instead of returning a
     * fallback string.
     */
    public static String f(final int n) {
        if (n == 1) {
            return "none";
        }
        if (n == 2) {
            return "js://wappay";
        }
        if (n == 3) {
            return "js://update";
        }
        if (n == 4) {
            return "loc:openweb";
        }
        if (n == 5) {
            return "loc:setResult";
        }
        if (n == 6) {
            return "loc:exit";
        }
        throw null;
    }

    /**
     * 将状态序号转换为支付返回码
     */
    public static int g(final int n) {
        // Goes the opposite way from b for ordinals 1 to 8. Unlike B to E, an out-of-range ordinal
        // throws NullPointerException rather than returning "null".
        if (n == 1) {
            return 9000;
        }
        if (n == 2) {
            return 4000;
        }
        if (n == 3) {
            return 6001;
        }
        if (n == 4) {
            return 6002;
        }
        if (n == 5) {
            return 6007;
        }
        if (n == 6) {
            return 4001;
        }
        if (n == 7) {
            return 5000;
        }
        if (n == 8) {
            return 8000;
        }
        throw null;
    }

    public static String h(final int n) {
        // Several inputs share a label: 5, 6 and 7 give "telecom3G", and 8 and 9 give "unicom3G".
        // 16 gives "none", and any value outside 1 to 16 throws NullPointerException.
        switch (n) {
            case 1:
                return "WIFI";
            case 2:
                return "unicom2G";
            case 3:
                return "mobile2G";
            case 4:
                return "telecom2G";
            case 7:
            case 5:
            case 6:
                return "telecom3G";
            case 9:
            case 8:
                return "unicom3G";
            case 10:
                return "LTE";
            case 11:
                return "IDEN";
            case 12:
                return "HSUPA";
            case 13:
                return "HSPA";
            case 14:
                return "HSPAP";
            case 15:
                return "5G";
            default:
                if (n == 16) {
                    return "none";
                }
                throw null;
        }
    }

    public static String i(final int n) {
        // Returns the user-facing message for the same ordinals that b returns and g accepts, for
        // example 1 for success and 3 for a user cancel. Outside 1 to 8 it throws
        // NullPointerException.
        if (n == 1) {
            return "处理成功";
        }
        if (n == 2) {
            return "系统繁忙，请稍后再试";
        }
        if (n == 3) {
            return "用户取消";
        }
        if (n == 4) {
            return "网络连接异常";
        }
        if (n == 5) {
            return "支付未完成";
        }
        if (n == 6) {
            return "参数错误";
        }
        if (n == 7) {
            return "重复请求";
        }
        if (n == 8) {
            return "支付结果确认中";
        }
        throw null;
    }

    public static float j(final float n, final float n2, final float n3, final float n4) {
        // Shifts n by n2, scales by n3, then offsets by n4: j(5, 2, 3, 1) = (5 − 2) × 3 + 1 = 10.
        return (n - n2) * n3 + n4;
    }

    /**
     * c builds its exception message with this helper. Under Java string conversion a null str
     * appears as the text "null".
     */
    public static String l(final String str, final int n) {
        return str + n;
    }

    public static String m(final String str, final int n, final String str2) {
        return str + n + str2;
    }

    public static String concat(final String str, final long n) {
        return str + n;
    }

    public static String concat(final String str, final String str2) {
        return str + str2;
    }

    public static String p(final String str, final String str2, final String str3) {
        return str + str2 + str3;
    }

    /**
     * Appends to the caller's builder, so sb keeps both strings afterwards. The return value is
     * the builder's whole content, not just s + str.
     */
    public static String r(final StringBuilder sb, final String s, final String str) {
        sb.append(s);
        sb.append(str);
        return sb.toString();
    }

    /**
     * Starts a new builder seeded with s, which the caller keeps appending to; t does the same
     * with three strings.
     */
    public static StringBuilder builder(final String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder t(final String s, final String s2, final String s3) {
        return new StringBuilder().append(s).append(s2).append(s3);
    }

    public static void v(final Object o) {
        // Returns normally only for null; any non-null object raises ClassCastException.
        if (o == null) {
            return;
        }
        throw new ClassCastException();
    }

    /**
     * Each append overload writes into sb in argument order and returns nothing. Ints are written
     * as decimal text, so ("w=", 3, ", h=", 4) adds "w=3, h=4".
     */
    public static void append(final StringBuilder sb, final String s, final int n, final String s2, final int n2) {
        sb.append(s);
        sb.append(n);
        sb.append(s2);
        sb.append(n2);
    }

    public static void append(final StringBuilder sb, final String s, final String s2, final int n, final String s3) {
        sb.append(s);
        sb.append(s2);
        sb.append(n);
        sb.append(s3);
    }

    public static void append(final StringBuilder sb, final String s, final String s2, final String s3) {
        sb.append(s);
        sb.append(s2);
        sb.append(s3);
    }

    public static void append(final StringBuilder sb, final String s, final String s2, final String s3, final String s4) {
        sb.append(s);
        sb.append(s2);
        sb.append(s3);
        sb.append(s4);
    }
}
