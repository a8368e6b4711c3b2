/*
 * Holds a table that turns each NovelGenre constant into a branch number. The array is indexed by
 * ordinal and filled once when the class loads, giving XUANHUAN through LINGYI the values 1 to 8.
 * Constants not listed keep 0.
 */
package app.ui2;

import com.welvalia.generator.model.NovelGenre;

/** NovelGenre 到分支序号的映射 */
public final class GenreOrdinalMap {
    /**
     * Sized to the current number of genres, so a lookup by any constant's ordinal stays in range.
     */
    public static final int[] $SwitchMap$com$welvalia$generator$model$NovelGenre = new int[NovelGenre.values().length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError for one constant leaves the
        // others set.
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.XUANHUAN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.XIANXIA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.YOUXI.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.DUSHI.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.KEHUAN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.LISHI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.JUNSHI.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.LINGYI.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
    }
}
