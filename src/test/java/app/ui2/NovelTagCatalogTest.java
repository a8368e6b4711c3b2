/*
 * Joins the titles of the groups from NovelTagCatalog.buildTagGroups with spaces and checks that
 * the channel argument changes which groups a genre gets.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;

import com.welvalia.generator.model.NovelGenre;

import java.util.ArrayList;

import org.junit.Test;

public class NovelTagCatalogTest {
    private static String titles(ArrayList<NovelTagCatalog.TagGroup> groups) {
        StringBuilder titles = new StringBuilder();
        for (NovelTagCatalog.TagGroup group : groups) {
            titles.append(group.title).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void chosenChannelSwapsTheGenreGroups() {
        // With no channel there are eight groups; the 女频 channel label drops 女频特色元素 and 主角性格,
        // leaving six.
        assertEquals("目标频道 叙事视角 主角身份 金手指/外挂 世界观设定 女频特色元素 主角性格 核心爽点",
                titles(NovelTagCatalog.buildTagGroups(NovelGenre.XUANHUAN, null)));
        assertEquals("目标频道 叙事视角 主角身份 金手指/外挂 世界观设定 核心爽点",
                titles(NovelTagCatalog.buildTagGroups(NovelGenre.XUANHUAN, "女频 (唯美、细腻、反转)")));
        // Index 2 is the 主角身份 group, and its first tag under the plain "女频" channel is checked.
        assertEquals("废柴嫡女", NovelTagCatalog.buildTagGroups(NovelGenre.XUANHUAN, "女频").get(2).tags.get(0));
    }
}
