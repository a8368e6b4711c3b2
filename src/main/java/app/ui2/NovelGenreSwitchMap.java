/*
 * Maps each NovelGenre ordinal to a branch number from 1 to 6 for switch statements, filled once
 * when the class loads. The array length follows NovelGenre.values(), and genres not listed keep
 * 0.
 */
package app.ui2;

import com.welvalia.generator.model.NovelGenre;

public final class NovelGenreSwitchMap {
    // NovelGenre 序号到 switch 分支的映射
    public static final int[] $SwitchMap$com$welvalia$generator$model$NovelGenre = new int[NovelGenre.values().length];

    static {
        // Each entry is guarded separately, so a constant missing from the NovelGenre in use
        // leaves only its own slot at 0 instead of failing class loading.
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.XIANXIA.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.XUANHUAN.ordinal()] = 2;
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
            $SwitchMap$com$welvalia$generator$model$NovelGenre[NovelGenre.LINGYI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }
}
