/*
 * Consumer that appends every string it receives to the caller's list, keeping duplicates and
 * their order of arrival.
 */
package app.ui;

import java.util.List;
import java.util.function.Consumer;

public final class StringCollector implements Consumer<String> {
    public final List<String> collector;

    public StringCollector(List<String> collector) {
        this.collector = collector;
    }

    @Override
    public void accept(String entityId) {
        collector.add(entityId);
    }
}
