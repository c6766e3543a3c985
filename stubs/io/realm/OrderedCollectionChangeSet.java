// Replaces io.realm.OrderedCollectionChangeSet of the Realm Java library (see Realm.java): what
// changed in live results between two refreshes. Deletions index the old list, insertions and
// changes the new one. When rows kept their relative order, the set names the removed, added and
// modified rows; when rows moved, it reports every old row deleted and every new row inserted.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class OrderedCollectionChangeSet {

    public enum State {
        INITIAL,
        UPDATE,
        ERROR
    }

    public static class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }

    private final State state;
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    OrderedCollectionChangeSet(State state, int[] deletions, int[] insertions, int[] changes) {
        this.state = state;
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    static OrderedCollectionChangeSet diff(List<?> oldRows, List<Object[]> oldValues,
                                           List<?> newRows, List<Object[]> newValues) {
        Map<Object, Integer> newIndex = new IdentityHashMap<>();
        for (int j = 0; j < newRows.size(); j++) {
            newIndex.put(newRows.get(j), j);
        }
        List<Integer> deleted = new ArrayList<>();
        List<Integer> changed = new ArrayList<>();
        boolean[] kept = new boolean[newRows.size()];
        int last = -1;
        boolean moved = false;
        for (int i = 0; i < oldRows.size(); i++) {
            Integer j = newIndex.get(oldRows.get(i));
            if (j == null) {
                deleted.add(i);
                continue;
            }
            if (j < last) {
                moved = true;
            }
            last = j;
            kept[j] = true;
            if (!Arrays.equals(oldValues.get(i), newValues.get(j))) {
                changed.add(j);
            }
        }
        List<Integer> inserted = new ArrayList<>();
        if (moved) {
            deleted.clear();
            changed.clear();
            for (int i = 0; i < oldRows.size(); i++) {
                deleted.add(i);
            }
        }
        for (int j = 0; j < newRows.size(); j++) {
            if (moved || !kept[j]) {
                inserted.add(j);
            }
        }
        return new OrderedCollectionChangeSet(State.UPDATE, toArray(deleted), toArray(inserted), toArray(changed));
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    private static Range[] ranges(int[] indices) {
        List<Range> result = new ArrayList<>();
        int i = 0;
        while (i < indices.length) {
            int start = i;
            while (i + 1 < indices.length && indices[i + 1] == indices[i] + 1) {
                i++;
            }
            result.add(new Range(indices[start], i - start + 1));
            i++;
        }
        return result.toArray(new Range[0]);
    }

    boolean isEmpty() {
        return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
    }

    public State getState() {
        return state;
    }

    public int[] getDeletions() {
        return deletions;
    }

    public int[] getInsertions() {
        return insertions;
    }

    public int[] getChanges() {
        return changes;
    }

    public Range[] getDeletionRanges() {
        return ranges(deletions);
    }

    public Range[] getInsertionRanges() {
        return ranges(insertions);
    }

    public Range[] getChangeRanges() {
        return ranges(changes);
    }
}
