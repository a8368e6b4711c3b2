/*
 * Tracks story continuity across chapters. Each character's latest state is kept under the
 * character's name, and plot nodes and foreshadowings are kept in insertion order, alongside a
 * current chapter number and a last-chapter summary. Callers add items, change their status
 * strings by id, and query the "pending" ones. The pending queries select by fixed status values,
 * so the status strings are what decides whether an item still counts as open. toJson produces a
 * hand-built JSON-like text of the character map, both lists and the current chapter.
 */
package com.welvalia.generator.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上下文信息
 */
public class ContextInfo {

    // 人物状态跟踪
    // 角色名 -> 状态信息
    private Map<String, CharacterState> characterStates;

    // 情节节点
    private List<PlotNode> plotNodes;

    // 伏笔
    private List<Foreshadowing> foreshadowings;

    // 当前章节号
    private int currentChapter;

    // 上一章的摘要
    private String lastChapterSummary;

    /**
     * All collections start empty, so the pending queries return empty lists and toJson writes
     * empty containers before anything is added.
     */
    public ContextInfo() {
        this.characterStates = new HashMap<>();
        this.plotNodes = new ArrayList<>();
        this.foreshadowings = new ArrayList<>();
        this.currentChapter = 0;
    }

    /**
     * 从JSON字符串解析，目前返回空对象
     */
    public static ContextInfo fromJson(String json) {
        return new ContextInfo();
    }

    /**
     * 转换为JSON字符串（简单的JSON构建）
     */
    public String toJson() {
        // Output is assembled by hand. Values are appended between quotes as they are, and a null
        // string field is appended by StringBuilder as the text null inside the quotes. The
        // summary string and the characters' item and ability lists are not part of this text.
        StringBuilder json = new StringBuilder();
        json.append("{\n");

        // 人物状态
        json.append("  \"characterStates\": {\n");
        // The flag puts a comma before every entry except the first. For example, two characters
        // produce "{...},\n{...}". An empty map leaves just the opening line, a blank line and the
        // closing brace.
        boolean first = true;
        for (Map.Entry<String, CharacterState> entry : characterStates.entrySet()) {
            if (!first)
                json.append(",\n");
            CharacterState state = entry.getValue();
            json.append("    \"").append(entry.getKey()).append("\": {\n");
            json.append("      \"name\": \"").append(state.name).append("\",\n");
            json.append("      \"location\": \"").append(state.location).append("\",\n");
            json.append("      \"level\": \"").append(state.level).append("\",\n");
            json.append("      \"mood\": \"").append(state.mood).append("\",\n");
            json.append("      \"status\": \"").append(state.status).append("\"\n");
            json.append("    }");
            first = false;
        }
        json.append("\n  },\n");

        // 情节节点
        json.append("  \"plotNodes\": [\n");
        first = true;
        for (PlotNode node : plotNodes) {
            if (!first)
                json.append(",\n");
            json.append("    {\n");
            json.append("      \"id\": \"").append(node.id).append("\",\n");
            json.append("      \"description\": \"").append(node.description).append("\",\n");
            // Chapter numbers are written unquoted as JSON numbers, while the id, description and
            // status are quoted strings.
            json.append("      \"chapter\": ").append(node.chapter).append(",\n");
            json.append("      \"status\": \"").append(node.status).append("\"\n");
            json.append("    }");
            first = false;
        }
        json.append("\n  ],\n");

        // 伏笔
        json.append("  \"foreshadowings\": [\n");
        first = true;
        for (Foreshadowing f : foreshadowings) {
            if (!first)
                json.append(",\n");
            json.append("    {\n");
            json.append("      \"id\": \"").append(f.id).append("\",\n");
            json.append("      \"description\": \"").append(f.description).append("\",\n");
            json.append("      \"plantChapter\": ").append(f.plantChapter).append(",\n");
            // revealChapter is an int that is never set by the constructor, so it is written as 0
            // until a caller assigns it.
            json.append("      \"revealChapter\": ").append(f.revealChapter).append(",\n");
            json.append("      \"status\": \"").append(f.status).append("\"\n");
            json.append("    }");
            first = false;
        }
        json.append("\n  ],\n");

        json.append("  \"currentChapter\": ").append(currentChapter).append("\n");
        json.append("}");

        return json.toString();
    }

    /**
     * 更新人物状态
     *
     * @param characterState 人物状态
     */
    public void updateCharacterState(CharacterState characterState) {
        // The map key is the state's own name. Putting a state with a name already tracked
        // replaces the earlier state object instead of merging fields.
        this.characterStates.put(characterState.name, characterState);
    }

    /**
     * 获取人物状态
     *
     * @param characterName 人物名
     * @return 人物状态
     */
    public CharacterState getCharacterState(String characterName) {
        // Returns null for a name that has never been updated.
        return this.characterStates.get(characterName);
    }

    /**
     * 添加情节节点
     *
     * @param plotNode 情节节点
     */
    public void addPlotNode(PlotNode plotNode) {
        // Nodes are appended without checking ids, so duplicate ids can coexist.
        this.plotNodes.add(plotNode);
    }

    /**
     * 获取未完成的情节节点
     *
     * @return 未完成的情节节点列表
     */
    public List<PlotNode> getPendingPlotNodes() {
        // Open means status "pending" or "in_progress"; any other value, including null, is
        // excluded. The list is new on every call, but it holds the same node objects, so changing
        // a returned node changes this context.
        List<PlotNode> pending = new ArrayList<>();
        for (PlotNode node : plotNodes) {
            if ("pending".equals(node.status) || "in_progress".equals(node.status)) {
                pending.add(node);
            }
        }
        return pending;
    }

    /**
     * 更新情节节点状态
     *
     * @param plotNodeId 情节节点ID
     * @param status     新状态
     */
    public void updatePlotNodeStatus(String plotNodeId, String status) {
        // The loop stops at the first node with a matching id, so later duplicates keep their old
        // status. An id that matches nothing changes nothing and raises no error.
        for (PlotNode node : plotNodes) {
            if (node.id.equals(plotNodeId)) {
                node.status = status;
                break;
            }
        }
    }

    /**
     * 添加伏笔
     *
     * @param foreshadowing 伏笔
     */
    public void addForeshadowing(Foreshadowing foreshadowing) {
        this.foreshadowings.add(foreshadowing);
    }

    /**
     * 获取未完结的伏笔
     *
     * @return 未完结的伏笔列表
     */
    public List<Foreshadowing> getPendingForeshadowings() {
        // Open means status "planted" or "partially_revealed"; the returned list is new but shares
        // the stored objects.
        List<Foreshadowing> pending = new ArrayList<>();
        for (Foreshadowing f : foreshadowings) {
            if ("planted".equals(f.status) || "partially_revealed".equals(f.status)) {
                pending.add(f);
            }
        }
        return pending;
    }

    /**
     * 更新伏笔状态
     *
     * @param foreshadowingId 伏笔ID
     * @param status          新状态
     */
    public void updateForeshadowingStatus(String foreshadowingId, String status) {
        // Like the plot-node update, this changes only the first foreshadowing with the id. An
        // unknown id is silently ignored.
        for (Foreshadowing f : foreshadowings) {
            if (f.id.equals(foreshadowingId)) {
                f.status = status;
                break;
            }
        }
    }

    // Getters and Setters

    public Map<String, CharacterState> getCharacterStates() {
        // Returns the live map, not a copy, so puts or removals through it change this context
        // directly.
        return characterStates;
    }

    public int getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(int currentChapter) {
        this.currentChapter = currentChapter;
    }

    public String getLastChapterSummary() {
        return lastChapterSummary;
    }

    public void setLastChapterSummary(String lastChapterSummary) {
        this.lastChapterSummary = lastChapterSummary;
    }

    /**
     * 人物状态
     */
    public static class CharacterState {
        public String name;
        public String location; // 当前位置
        public String level; // 修为等级
        public String mood; // 情绪状态
        public String status; // 总体状态描述
        public List<String> items; // 持有物品
        public List<String> abilities; // 技能能力

        /**
         * Only the name is set here; location, level, mood and status stay null until assigned.
         * The two lists start empty and non-null so callers can add to them directly.
         */
        public CharacterState(String name) {
            this.name = name;
            this.items = new ArrayList<>();
            this.abilities = new ArrayList<>();
        }
    }

    /**
     * 情节节点
     */
    public static class PlotNode {
        public String id;
        public String description;
        public int chapter;
        public String status; // pending, in_progress 等
        public List<String> relatedCharacters;

        /**
         * A new node starts as "pending", so it is returned by getPendingPlotNodes straight away.
         */
        public PlotNode(String id, String description, int chapter) {
            this.id = id;
            this.description = description;
            this.chapter = chapter;
            this.status = "pending";
            this.relatedCharacters = new ArrayList<>();
        }
    }

    /**
     * 伏笔
     */
    public static class Foreshadowing {
        public String id;
        public String description;
        public int plantChapter; // 埋下章节
        public int revealChapter; // 揭露章节
        public String status; // planted, partially_revealed 等

        /**
         * A new foreshadowing starts as "planted", so it is returned by getPendingForeshadowings
         * straight away. Its reveal chapter stays 0 until assigned.
         */
        public Foreshadowing(String id, String description, int plantChapter) {
            this.id = id;
            this.description = description;
            this.plantChapter = plantChapter;
            this.status = "planted";
        }
    }

    /**
     * 优先级枚举
     */
    public enum Priority {
        CRITICAL, // 关键
        HIGH, // 高
        MEDIUM, // 中
        LOW // 低
    }
}
