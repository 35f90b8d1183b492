// Stand-in for Realm's list field of a model (the served Realm can't run here): a plain list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
