// Stand-in for Realm's database (the served Realm needs Android's native library and Realm's
// Gradle transformer, neither of which can run here). One in-memory store serves the whole
// process: every instance on every thread sees the same objects, and changes apply at once.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static boolean initialized;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    public static synchronized void init(Context context) {
        initialized = true;
    }

    public static synchronized Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (STORE) {
            return new RealmQuery<>(new ArrayList<>((List<E>) (List<?>) STORE.getOrDefault(clazz, new ArrayList<>())));
        }
    }

    private Map<Class<?>, List<Object>> heldAtBegin;

    /**
     * Changes apply at once; a transaction notes which objects the store holds, so that
     * cancelTransaction can put back the objects it created or deleted (field changes stay).
     */
    public void beginTransaction() {
        synchronized (STORE) {
            heldAtBegin = new HashMap<>();
            STORE.forEach((type, rows) -> heldAtBegin.put(type, new ArrayList<>(rows)));
        }
    }

    public void commitTransaction() {
        heldAtBegin = null;
    }

    public void cancelTransaction() {
        synchronized (STORE) {
            STORE.clear();
            STORE.putAll(heldAtBegin);
        }
        heldAtBegin = null;
    }

    /** Runs the transaction on a background thread, then onSuccess on the calling thread's looper. */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        final Handler handler = new Handler(Looper.myLooper());
        new Thread(() -> {
            Realm realm = getDefaultInstance();
            realm.beginTransaction();
            transaction.execute(realm);
            realm.commitTransaction();
            realm.close();
            handler.post(onSuccess::onSuccess);
        }).start();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return createObject(clazz, null);
    }

    /** Stores a new object with its primary key set and each list field empty. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.set(object, primaryKeyValue);
                } else if (field.getType() == RealmList.class) {
                    field.set(object, new RealmList<>());
                }
            }
            synchronized (STORE) {
                STORE.computeIfAbsent(clazz, key -> new ArrayList<>()).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void delete(List<?> objects) {
        synchronized (STORE) {
            for (List<Object> rows : STORE.values()) {
                rows.removeAll(objects);
            }
        }
    }

    /** Instances hold nothing of their own: the store outlives them. */
    @Override
    public void close() {
    }
}
