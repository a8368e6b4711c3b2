/*
 * Holds the planned content of one chapter as plain text fields, filled through setters and
 * rendered by toFileContent. The rendered block starts with a heading line built from the chapter
 * number and title, followed by eleven labelled sections. It ends with a horizontal-rule
 * separator, so several chapters' outlines can be concatenated into one file.
 */
package com.welvalia.generator.model;

public class ChapterOutline {
    private int chapterNumber;
    private String chapterTitle;
    private String sceneDescription;
    private String mainEvents;
    private String characterInteraction;
    private String conflictOutbreak;
    private String excitingPoint;
    private String emotionalChange;
    private String foreshadowing;
    private String characterGrowth;
    private String themeExpression;
    private String cultivationLevel;
    private String suspenseSetting;

    public int getChapterNumber() { return chapterNumber; }
    public String getChapterTitle() { return chapterTitle; }
    public String getSceneDescription() { return sceneDescription; }
    public String getMainEvents() { return mainEvents; }
    public String getCharacterInteraction() { return characterInteraction; }
    public String getConflictOutbreak() { return conflictOutbreak; }
    public String getExcitingPoint() { return excitingPoint; }
    public String getEmotionalChange() { return emotionalChange; }
    public String getForeshadowing() { return foreshadowing; }
    public String getCharacterGrowth() { return characterGrowth; }
    public String getThemeExpression() { return themeExpression; }
    public String getCultivationLevel() { return cultivationLevel; }
    public String getSuspenseSetting() { return suspenseSetting; }

    public void setChapterNumber(int chapterNumber) { this.chapterNumber = chapterNumber; }
    public void setChapterTitle(String chapterTitle) { this.chapterTitle = chapterTitle; }
    public void setSceneDescription(String sceneDescription) { this.sceneDescription = sceneDescription; }
    public void setMainEvents(String mainEvents) { this.mainEvents = mainEvents; }
    public void setCharacterInteraction(String characterInteraction) { this.characterInteraction = characterInteraction; }
    public void setConflictOutbreak(String conflictOutbreak) { this.conflictOutbreak = conflictOutbreak; }
    public void setExcitingPoint(String excitingPoint) { this.excitingPoint = excitingPoint; }
    public void setEmotionalChange(String emotionalChange) { this.emotionalChange = emotionalChange; }
    public void setForeshadowing(String foreshadowing) { this.foreshadowing = foreshadowing; }
    public void setCharacterGrowth(String characterGrowth) { this.characterGrowth = characterGrowth; }
    public void setThemeExpression(String themeExpression) { this.themeExpression = themeExpression; }
    public void setCultivationLevel(String cultivationLevel) { this.cultivationLevel = cultivationLevel; }
    public void setSuspenseSetting(String suspenseSetting) { this.suspenseSetting = suspenseSetting; }

    /**
     * Builds the text by string concatenation, so any field never set appears as the literal text
     * "null" under its label. For example, chapter 3 titled "初入宗门" yields a first line of "####
     * 第3章：《初入宗门》" followed by a blank line. Every section is a bracketed label line, then the
     * field value, then a blank line. The trailing "---" and two newlines separate this block from
     * the next outline appended after it. Nothing is validated, so a chapter number of 0 or a
     * negative number is printed as given.
     */
    public String toFileContent() {
        return "#### 第" + chapterNumber + "章：《" + chapterTitle + "》\n\n" +
                "【场景设置】\n" + sceneDescription + "\n\n" +
                "【主要事件】\n" + mainEvents + "\n\n" +
                "【角色互动】\n" + characterInteraction + "\n\n" +
                "【冲突爆发】\n" + conflictOutbreak + "\n\n" +
                "【爽点设计】\n" + excitingPoint + "\n\n" +
                "【情感变化】\n" + emotionalChange + "\n\n" +
                "【伏笔铺设】\n" + foreshadowing + "\n\n" +
                "【人物成长】\n" + characterGrowth + "\n\n" +
                "【主题表达】\n" + themeExpression + "\n\n" +
                "【修炼等级】\n" + cultivationLevel + "\n\n" +
                "【悬念设置】\n" + suspenseSetting + "\n\n" +
                "---\n\n";
    }
}
