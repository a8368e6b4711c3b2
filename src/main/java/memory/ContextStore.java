package memory;

import java.util.ArrayList;
import java.util.List;

/**
 * The generation record of the service: a summary timed from the start of the current chapter and
 * the entries logged while it was written, the latest one selected.
 */
public final class ContextStore {

    /** Timing of the current chapter: started when created, measured when it succeeds. */
    public static final class ContextSummary {
        public long startTime = System.currentTimeMillis();
        public long duration;
        public double generationSpeed;
    }

    /** One logged moment; -1 marks a plain entry, other values a typed event. */
    public static final class ContextEntry {
        public final int type;

        public ContextEntry() {
            this(-1);
        }

        public ContextEntry(int type) {
            this.type = type;
        }
    }

    public ContextSummary currentSummary;
    public final List<ContextEntry> entries = new ArrayList<>();
    public ContextEntry selected;

    /** Makes a logged entry the current one. */
    public void selectEntry(ContextEntry entry) {
        selected = entry;
    }
}
