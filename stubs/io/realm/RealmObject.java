// Stand-in for Realm's base class of stored models (the served Realm can't run here).
package io.realm;

public abstract class RealmObject {
}
