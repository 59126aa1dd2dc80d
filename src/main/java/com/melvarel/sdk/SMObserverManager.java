/*
 * Exposes one LiveEvent stream per SDK event kind: token, in-app messages, in-app contents,
 * clicked button, displayed and dismissed messages, and generic events. Each stream is created on
 * first use by its package-private getter and then kept in its field, so the publishing side and
 * the observing side share one instance whatever order they call in. Public observe methods attach
 * a lifecycle-bound observer, and every two-argument form forwards to the three-argument one with
 * false for allowAlreadyReceivedValueInFeed.
 */
package com.melvarel.sdk;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.HashMap;

public class SMObserverManager {

    /**
     * All fields start null; reading them through their getters avoids seeing null before first
     * use.
     */
    LiveEvent<String> tokenLiveData = null;
    LiveEvent<SMInAppMessage[]> inAppMessageLiveData = null;
    LiveEvent<HashMap<String, Integer>> inAppContentLiveData = null;
    LiveEvent<SMNotificationButton> clickedButtonLiveData = null;
    LiveEvent<Void> messageDisplayedLiveData = null;
    LiveEvent<Void> messageDismissedLiveData = null;
    LiveEvent<String> eventLiveData = null;

    /**
     * The first call creates the token stream; later calls return that same instance.
     */
    LiveEvent<String> getTokenLiveData() {
        if (tokenLiveData == null)
            tokenLiveData = new LiveEvent<>();
        return tokenLiveData;
    }

    @MainThread
    public void observeToken(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<String> observer) {
        observeToken(lifecycleOwner, observer, false);
    }

    @MainThread
    public void observeToken(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<String> observer, boolean allowAlreadyReceivedValueInFeed) {
          getTokenLiveData().observe(lifecycleOwner, observer, allowAlreadyReceivedValueInFeed);
    }

    /**
     * Lazily created like the token stream; the value is an array of in-app messages.
     */
    LiveEvent<SMInAppMessage[]> getInAppMessageLiveData() {
        if (inAppMessageLiveData == null)
            inAppMessageLiveData = new LiveEvent<>();
        return inAppMessageLiveData;
    }

    @MainThread
    public void observeInAppMessages(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<SMInAppMessage[]> observer) {
        observeInAppMessages(lifecycleOwner, observer, false);
    }

    @MainThread
    public void observeInAppMessages(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<SMInAppMessage[]> observer, boolean allowAlreadyReceivedValueInFeed) {
        getInAppMessageLiveData().observe(lifecycleOwner, observer, allowAlreadyReceivedValueInFeed);
    }

    /**
     * Lazily created; each value maps strings to integer counts or ids as produced by the
     * publisher.
     */
    LiveEvent<HashMap<String, Integer>> getInAppContentLiveData() {
        if (inAppContentLiveData == null)
            inAppContentLiveData = new LiveEvent<>();
        return inAppContentLiveData;
    }

    @MainThread
    public void observeInAppContents(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<HashMap<String, Integer>> observer) {
        observeInAppContents(lifecycleOwner, observer, false);
    }

    @MainThread
    public void observeInAppContents(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<HashMap<String, Integer>> observer, boolean allowAlreadyReceivedValueInFeed) {
        getInAppContentLiveData().observe(lifecycleOwner, observer, allowAlreadyReceivedValueInFeed);
    }

    /**
     * Lazily created; each value is the SMNotificationButton that was clicked.
     */
    LiveEvent<SMNotificationButton> getClickedButtonLiveData() {
        if (clickedButtonLiveData == null)
            clickedButtonLiveData = new LiveEvent<>();
        return clickedButtonLiveData;
    }

    @MainThread
    public void observeClickedButton(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<SMNotificationButton> observer) {
        observeClickedButton(lifecycleOwner, observer, false);
    }

    @MainThread
    public void observeClickedButton(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<SMNotificationButton> observer, boolean allowAlreadyReceivedValueInFeed) {
        getClickedButtonLiveData().observe(lifecycleOwner, observer, allowAlreadyReceivedValueInFeed);
    }

    /**
     * Void stream: observers learn only that a message was displayed, with no payload.
     */
    LiveEvent<Void> getMessageDisplayedLiveData() {
        if (messageDisplayedLiveData == null)
            messageDisplayedLiveData = new LiveEvent<>();
        return messageDisplayedLiveData;
    }

    @MainThread
    public void observeDisplayedMessage(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<Void> observer) {
        observeDisplayedMessage(lifecycleOwner, observer, false);
    }

    @MainThread
    public void observeDisplayedMessage(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<Void> observer, boolean allowAlreadyReceivedValueInFeed) {
        getMessageDisplayedLiveData().observe(lifecycleOwner, observer, allowAlreadyReceivedValueInFeed);
    }

    /**
     * Void stream: observers learn only that a message was dismissed.
     */
    LiveEvent<Void> getMessageDismissedLiveData() {
        if (messageDismissedLiveData == null)
            messageDismissedLiveData = new LiveEvent<>();
        return messageDismissedLiveData;
    }

    @MainThread
    public void observeDismissedMessage(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<Void> observer) {
        observeDismissedMessage(lifecycleOwner, observer, false);
    }

    @MainThread
    public void observeDismissedMessage(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<Void> observer, boolean allowAlreadyReceivedValueInFeed) {
        getMessageDismissedLiveData().observe(lifecycleOwner, observer, allowAlreadyReceivedValueInFeed);
    }

    /**
     * Lazily created; each value is an event string.
     */
    LiveEvent<String> getEventLiveData() {
        if (eventLiveData == null)
            eventLiveData = new LiveEvent<>();
        return eventLiveData;
    }

    @MainThread
    public void observeEvent(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<String> observer) {
        observeEvent(lifecycleOwner, observer, false);
    }

    @MainThread
    public void observeEvent(@NonNull LifecycleOwner lifecycleOwner, @NonNull Observer<String> observer, boolean allowAlreadyReceivedValueInFeed) {
        getEventLiveData().observe(lifecycleOwner, observer, allowAlreadyReceivedValueInFeed);
    }
}
