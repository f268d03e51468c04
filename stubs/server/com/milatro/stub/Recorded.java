// Part of the stand-in for the SDK's server: what it received, in order, for tests to wait on.
package com.milatro.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

final class Recorded<T> {
    private final List<T> items = new ArrayList<>();
    private final Set<Integer> taken = new HashSet<>();

    synchronized void add(T item) {
        items.add(item);
        notifyAll();
    }

    synchronized List<T> all() {
        return new ArrayList<>(items);
    }

    /** The next item that matches and was not yet returned here, or null after millis. */
    synchronized T await(Predicate<T> match, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (int i = 0; i < items.size(); i++) {
                if (match.test(items.get(i)) && taken.add(i)) return items.get(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
