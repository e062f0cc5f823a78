/*
 * Lazily created singleton that guards one shared lock object.
 */
package com.bravano.vvportal.sync;

/** Holds the one lock that work deleting or rewriting book files on disk takes. */
public final class LockManager {

    private static volatile LockManager instance;
    private final Object lock = new Object();

    private LockManager() {
    }

    public static LockManager getInstance() {
        // Double-checked locking: the volatile field lets the outer check skip synchronizing once
        // the instance exists, and the inner check stops two threads from both creating one.
        if (instance == null) {
            synchronized (LockManager.class) {
                if (instance == null)
                    instance = new LockManager();
            }
        }
        return instance;
    }

    public Object getLock() {
        return lock;
    }
}
