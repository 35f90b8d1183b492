// Stand-in for Realm's string comparison mode (the served Realm can't run here).
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
