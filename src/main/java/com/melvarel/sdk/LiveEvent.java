/*
 * A MediatorLiveData that delivers each value from setValue at most once per observer, unless that
 * observer asked for every emission. observe wraps the caller's observer, keeps the wrapper in a
 * set and registers it with LiveData. setValue marks every tracked wrapper pending before
 * dispatching, and each wrapper clears its flag when it forwards a value. removeObserver accepts
 * either the wrapper itself or the original observer.
 */
package com.melvarel.sdk;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

class LiveEvent<T> extends MediatorLiveData<T> {

    /**
     * Holds the wrappers created by observe; setValue walks this set to flag each one before the
     * value is dispatched.
     */
    CopyOnWriteArraySet<ObserverWrapper<T>> observers = new CopyOnWriteArraySet<>();

    @MainThread
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<T> observer, boolean triggerEveryTime) {

        // A new wrapper starts not pending, so the value LiveData hands to an observer when it
        // first becomes active is forwarded only if triggerEveryTime is true.
        final ObserverWrapper<T> wrapper = new ObserverWrapper<>(observer, triggerEveryTime);

        observers.add(wrapper);

        super.observe(owner, wrapper);
    }

    @MainThread
    public void removeObserver(@NonNull final Observer<? super T> observer) {
        // Support both wrapped and unwrapped observers
        if (observers.remove(observer)) {
            // A wrapper passed in directly is both in the set and registered with LiveData, so it
            // is dropped from both.
            super.removeObserver(observer);
        }
        else {
            Iterator<ObserverWrapper<T>> iterator = observers.iterator();
            while (iterator.hasNext()) {
                ObserverWrapper<T> wrapper = iterator.next();
                if (wrapper.observer.equals(observer)) {
                    iterator.remove();
                    super.removeObserver(wrapper);
                }
            }
        }
    }

    @MainThread
    public void setValue(T t) {
        // Flags must be set before super.setValue dispatches; a wrapper whose owner is inactive
        // keeps its flag and gets the value when it becomes active.
        for (ObserverWrapper<T> observer : observers) {
            observer.newValue();
        }

        if(t != null)
            SMLog.i("SM_SDK", "Sending data to observers for " + t.getClass().toString());
        else
            SMLog.i("SM_SDK", "Triggering Void observers");

        super.setValue(t);
    }

    class ObserverWrapper<T> implements Observer<T> {

        Observer<T> observer;
        boolean pending = false;
        boolean triggerEveryTime = false;

        ObserverWrapper(Observer<T> observer, boolean triggerEveryTime) {
            this.observer = observer;
            this.triggerEveryTime = triggerEveryTime;
        }

        @Override
        public void onChanged(T t) {
            // The flag is cleared before forwarding, so a later dispatch with no new setValue in
            // between is dropped.
            if (pending || triggerEveryTime) {
                pending = false;
                observer.onChanged(t);
            }
        }

        void newValue() {
            pending = true;
        }
    }
}
