/*
 * Keeps per-character state and checks recorded events against it. initCharacters seeds every
 * parsed character with the same default location, level, mood and status. It writes them both
 * into contextInfo and as a key-to-value map in characterStates. validate reads the states back
 * from contextInfo and compares them with the StateEvent list in events, reporting conflicts in a
 * ValidationResult.
 */
package app.context;

import com.welvalia.generator.model.ContextInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import story.StoryModel;

public final class CharacterTracker {
    public static final class StateEvent {
        public String name;
        public String type;
        public String value;
        public int chapter;

        public StateEvent(String name, String type, String value, int chapter) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.chapter = chapter;
        }
    }

    /**
     * Starts as valid with empty lists; validate only adds to errors and clears valid.
     */
    public static final class ValidationResult {
        public boolean valid = true;
        public ArrayList<String> notes = new ArrayList<>();
        public ArrayList<String> errors = new ArrayList<>();
        public ArrayList<String> warnings = new ArrayList<>();
    }

    public HashMap<String, Map<String, String>> characterStates;
    public ContextInfo contextInfo;
    /**
     * Raw list of StateEvent objects kept in insertion order; validate treats that order, not
     * chapter order, as the order of events.
     */
    public ArrayList events;

    public CharacterTracker() {
        this.contextInfo = new ContextInfo();
        this.events = new ArrayList();
        this.characterStates = new HashMap();
    }

    public final void initCharacters(StoryModel.ParsedDocument parsedDoc) {
        Iterator iterator = parsedDoc.characters.iterator();

        while (iterator.hasNext()) {
            StoryModel.CharacterEntry entry = (StoryModel.CharacterEntry) iterator.next();
            ContextInfo.CharacterState state = new ContextInfo.CharacterState(entry.name);
            // The four default literals are stored in the same order under the keys location,
            // level, mood and status. A repeated character name replaces its earlier
            // characterStates map.
            state.location = "\u672a\u77e5";
            state.level = "\u521d\u59cb";
            state.mood = "\u5e73\u9759";
            state.status = "\u5065\u5eb7";
            this.contextInfo.updateCharacterState(state);
            HashMap changes = new HashMap<>();
            changes.put("location", state.location);
            changes.put("level", state.level);
            changes.put("mood", state.mood);
            changes.put("status", state.status);
            this.characterStates.put(entry.name, changes);
        }
    }

    public final ValidationResult validate() {
        ValidationResult result = new ValidationResult();

        for (Map.Entry<String, ContextInfo.CharacterState> me : this.contextInfo.getCharacterStates().entrySet()) {
            String charName = me.getKey();
            // Only characters whose current status equals this literal get the event check. Each
            // of their events is compared with the first matching status event.
            if ("\u6b7b\u4ea1".equals(me.getValue().status)) {
                for (Object eventObj : this.events) {
                    StateEvent event = (StateEvent) eventObj;
                    if (event.name.equals(charName)) {
                        int eventChapter = event.chapter;
                        // Chapter of the first recorded death of this character, or -1 if none
                        int deathChapter = -1;
                        for (Object otherObj : this.events) {
                            StateEvent other = (StateEvent) otherObj;
                            if (other.name.equals(charName)
                                    && "status".equals(other.type)
                                    && "\u6b7b\u4ea1".equals(other.value)) {
                                deathChapter = other.chapter;
                                break;
                            }
                        }

                        // If no matching status event exists, deathChapter stays -1, so every
                        // event with chapter 0 or more is reported. With the status event at
                        // chapter 4, an event at chapter 6 adds an error, while the status event
                        // itself does not. Each offending event adds its own message.
                        if (eventChapter > deathChapter) {
                            result.errors.add(
                                    charName + " \u5728\u7b2c " + event.chapter
                                            + " \u7ae0\u6709\u6d3b\u52a8\uff0c\u4f46\u72b6\u6001\u4e3a\u6b7b\u4ea1"
                            );
                            result.valid = false;
                        }
                    }
                }
            }

            // This local list shadows the events field and holds only this character's level
            // events, in list order.
            ArrayList events = new ArrayList();
            for (Object eventObj : this.events) {
                StateEvent event = (StateEvent) eventObj;
                if (event.name.equals(charName) && "level".equals(event.type)) {
                    events.add(event);
                }
            }

            for (int i = 1; i < events.size(); ++i) {
                StateEvent prevEvent = (StateEvent) events.get(i - 1);
                int currChapter = ((StateEvent) events.get(i)).chapter;
                int prevChapter = prevEvent.chapter;
            }
        }
        return result;
    }
}
