// Stand-in for Realm's query results (the served Realm can't run here): the objects that
// matched when the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Throws, as Realm does, when there is no row. */
    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    /** Removes these objects from the store and empties the results. */
    public boolean deleteAllFromRealm() {
        boolean hadRows = !rows.isEmpty();
        Realm.delete(rows);
        rows.clear();
        return hadRows;
    }
}
