// Stand-in for the host API (Fabric API's event hub): listeners kept in order; the host side calls invoker().
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(Collections.unmodifiableList(listeners));
    }

    /** The invoker factory gets a live view of the listeners and returns one listener that calls them all. */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        return new Event<>(invokerFactory);
    }

    /**
     * This is not synchronized, unlike Fabric. Registering while the event fires throws
     * ConcurrentModificationException, because the invoker iterates this live list.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    /** The host side fires the event through this. */
    public T invoker() {
        return invoker;
    }
}
