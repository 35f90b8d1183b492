// Stand-in for Realm's query builder (the served Realm can't run here): conditions read the
// model's fields by name; conditions are joined with AND, or() starts an alternative, and a
// group counts as one condition.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Filters the fixed list of rows it was built with, which Realm.where copies from the store.
 * Unlike Realm, whose results are live and auto-updating, findAll here never sees objects created
 * or deleted after the query was made. Conditions sit in a stack of groups, and each group is a
 * list of AND-lists joined by OR.
 */
public class RealmQuery<E> {

    private final List<E> rows;
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private String distinctField;
    private long limit = -1;

    RealmQuery(List<E> rows) {
        this.rows = rows;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(row -> Objects.equals(read(row, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return add(row -> Objects.equals(read(row, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(row -> Objects.equals(read(row, fieldName), value));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(row -> {
            Object field = read(row, fieldName);
            if (field == null) {
                return false;
            }
            if (casing == Case.INSENSITIVE) {
                return field.toString().toLowerCase().contains(value.toLowerCase());
            }
            return field.toString().contains(value);
        });
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> group = groups.pop();
        return add(row -> matches(group, row));
    }

    public RealmQuery<E> distinct(String fieldName) {
        distinctField = fieldName;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (E row : rows) {
            if (limit >= 0 && found.size() >= limit) {
                break;
            }
            if (matches(groups.peekLast(), row) && (distinctField == null || seen.add(read(row, distinctField)))) {
                found.add(row);
            }
        }
        return new RealmResults<>(found);
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object row) {
        for (List<Predicate<Object>> alternative : group) {
            if (alternative.stream().allMatch(condition -> condition.test(row))) {
                return true;
            }
        }
        return false;
    }

    private static Object read(Object row, String fieldName) {
        for (Class<?> type = row.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(row);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
    }
}
