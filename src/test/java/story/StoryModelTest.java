package story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.context.ChapterAnalyzer;
import app.context.CharacterTracker;

import org.junit.Test;

public class StoryModelTest {
    private static final String SETTING = "【小说标题】\n逆天\n"
            + "【人物档案库】\n1. **主角**：林轩（冷静，金手指：玉佩）\n2. 苏晴：青梅竹马\n3. 核心配角（至少3人）\n"
            + "【剧情里程碑规划】\n第一卷：困龙在渊（1-100章）\n- 核心冲突：家族内斗\n第二卷：出山（101-200章）\n- 高潮事件：宗门大比\n"
            + "【伏笔与填坑计划】\n1. 玉佩的来历（150-300章揭开）\n";

    @Test
    public void settingSplitsIntoMilestonesNotesAndCharacters() {
        StoryModel.ParsedDocument doc = StoryModel.parse(SETTING);
        assertEquals(2, doc.mentions.size());
        assertEquals("家族内斗", doc.mentions.get(0).text);
        assertEquals(1, doc.mentions.get(0).chapter);
        assertEquals("宗门大比", doc.mentions.get(1).text);
        assertEquals(101, doc.mentions.get(1).chapter);
        assertEquals("玉佩的来历（150-300章揭开）", doc.relatedNotes.get(0).text);
        assertEquals(2, doc.characters.size());
        assertEquals("林轩", doc.characters.get(0).name);
        assertEquals("苏晴", doc.characters.get(1).name);
        assertTrue(StoryModel.parse(null).mentions.isEmpty());
    }

    @Test
    public void trackersScoreMilestonesAndFlagActivityAfterDeath() {
        StoryModel.ParsedDocument doc = StoryModel.parse(SETTING);
        ChapterAnalyzer analyzer = new ChapterAnalyzer(200);
        analyzer.importFrom(doc);
        ChapterAnalyzer.applyRelevanceScores(5, "家族内斗愈演愈烈", analyzer.entries);
        assertEquals(3, analyzer.entries.get(0).status);
        assertEquals(1, analyzer.entries.get(1).status);
        assertEquals(0.5, ChapterAnalyzer.averageScore(analyzer.entries), 1e-9);

        CharacterTracker tracker = new CharacterTracker();
        tracker.initCharacters(doc);
        assertTrue(tracker.validate().valid);
        tracker.contextInfo.getCharacterState("林轩").status = "死亡";
        tracker.events.add(new CharacterTracker.StateEvent("林轩", "status", "死亡", 3));
        tracker.events.add(new CharacterTracker.StateEvent("林轩", "location", "青云山", 4));
        CharacterTracker.ValidationResult result = tracker.validate();
        assertFalse(result.valid);
        assertEquals(1, result.errors.size());
    }
}
