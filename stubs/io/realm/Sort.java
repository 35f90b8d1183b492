// Stand-in for Realm's sort order (the served Realm can't run here).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
