package d0;

import com.welvalia.generator.model.Novel;

import java.util.Comparator;

/**
 * Orders the novel list. Mode 1 puts the most recently created novel first; any other mode sorts
 * by name.
 */
public final class NovelOrderComparator implements Comparator<Novel> {
    public final int mode;

    public NovelOrderComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Novel first, Novel second) {
        if (mode == 1) {
            return Long.compare(second.getCreatedAt(), first.getCreatedAt());
        }
        return first.getNovelName().compareTo(second.getNovelName());
    }
}
