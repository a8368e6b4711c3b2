package d0;

import com.welvalia.generator.model.Novel;

import java.util.Comparator;

/**
 * Orders the novel list, the most recently created novel first (mode 1, the one the list uses).
 */
public final class NovelOrderComparator implements Comparator<Novel> {
    public final int mode;

    public NovelOrderComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Novel first, Novel second) {
        return Long.compare(second.getCreatedAt(), first.getCreatedAt());
    }
}
