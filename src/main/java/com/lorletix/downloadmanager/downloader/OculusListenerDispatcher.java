package com.lorletix.downloadmanager.downloader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generic class that looks after giving events to registered listeners, targeting specific events
 * by URI
 * @param <LISTENER> the type of listener this Dispatcher deals with
 */
class OculusListenerDispatcher<LISTENER> {

    /**
     * These listeners are always notified
     */
    private final Set<LISTENER> mStaticListeners;

    /**
     * These listeners are only notified if the event URI matches the dynamic listener map key
     * stored alongside
     */
    private final Map<String, Set<LISTENER>> mDynamicListeners;

    /**
     * Static listeners are copied into a new set, so later changes to the caller's set are not
     * seen.
     */
    public OculusListenerDispatcher(Set<LISTENER> listeners) {
        this.mStaticListeners = new HashSet<LISTENER>(listeners);
        mDynamicListeners = new ConcurrentHashMap<>();
    }

    /**
     * Each URI's set holds its listeners weakly. A listener with no other strong reference can
     * disappear without removeListener, which also lowers getDynamicListenersCount.
     */
    public void addListener(String URI, LISTENER listener) {
        if (!mDynamicListeners.containsKey(URI)) {
            // weak references on the listeners to prevent leaks due to app code forgetting to
            // unregister dynamic callers
            mDynamicListeners.put(URI, Collections.newSetFromMap(new WeakHashMap<LISTENER, Boolean>()));
        }
        mDynamicListeners.get(URI).add(listener);
    }

    /**
     * A listener added under several URIs stays registered for all the others.
     */
    public void removeListener(LISTENER listener) {
        for (Set<LISTENER> listeners : mDynamicListeners.values()) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
                // Only the first matching registration is removed
                break;
            }
        }
    }

    /**
     * @return a set of all listeners, both static and dynamic
     */
    public Set<LISTENER> getAllListeners() {
        // A fresh copy is returned, so changing it does not affect registration. A listener held
        // in several sets appears once.
        Set<LISTENER> allListeners = Collections.newSetFromMap(new ConcurrentHashMap<LISTENER, Boolean>());
        allListeners.addAll(mStaticListeners);
        for (Set<LISTENER> listeners : mDynamicListeners.values()) {
            allListeners.addAll(listeners);
        }
        return allListeners;
    }

    /**
     * Returns the set of dynamic listeners to be notified for a given URI
     */
    public Set<LISTENER> getDynamicListeners(String URI) {
        // For an unknown URI a new empty set is returned; adding to it registers nothing.
        return mDynamicListeners.containsKey(URI) ? mDynamicListeners.get(URI) : new HashSet<LISTENER>();
    }

    /**
     * Returns the total number of dynamic listeners
     */
    public int getDynamicListenersCount() {
        int count = 0;
        for (Set<LISTENER> listeners : mDynamicListeners.values()) {
            count += listeners.size();
        }
        return count;
    }

    /**
     * Returns the set of static listeners, ready to be notified on every URI event
     */
    public Set<LISTENER> getStaticListeners() {
        // The live internal set is returned, not a copy.
        return mStaticListeners;
    }
}
