package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is meant for caching elements.
 */
class CacheManager {

    /**
     * Set by init(Context). The StorageManager created on demand and the error messages in the
     * save methods both read it.
     */
    Context context;

    private StorageManager storageManager;

    /**
     * Gets the StorageManager for this CacheManager instance.
     *
     * @return The StorageManager.
     */
    StorageManager getStorageManager() {
        // The StorageManager is created on first use, so init(Context) must have set the context
        // before any storage access.
        if(this.storageManager == null)
            this.storageManager = new StorageManager(this.context);
        return this.storageManager;
    }

    /**
     * Reception dates and purge checks all read the clock through this method.
     */
    Date getDate() {
        return new Date();
    }

    /**
     * Contains all In-App messages in cache.
     */
    HashMap<String, SMInAppMessage> inAppMessagesCache = new HashMap<>();

    /**
     * Contains all In-App contents in cache.
     */
    HashMap<String, ArrayList<SMInAppContent>> inAppContentCache = new HashMap<>();

    /**
     * Contains all event messages in cache.
     */
    CopyOnWriteArrayList<SMEvent> eventsCache = new CopyOnWriteArrayList<>();

    /**
     * Contains the latest notification received.
     */
    NotificationMessage latestNotification;

    /**
     * Contains callbacks for asynchronous reading of the In-App content cache.
     */
    ArrayList<GlobalCallback> inAppContentCallbacks = new ArrayList<>();

    /**
     * Contains callbacks for asynchronous reading of the In-App message cache.
     */
    ArrayList<GlobalCallback> inAppMessageCallbacks = new ArrayList<>();

    /**
     * Indicates whether the In-App message cache has been loaded from the storage.
     */
    boolean inAppMessageCacheLoaded = false;

    /**
     * Indicates whether the In-App message cache is currently being loaded.
     */
    boolean inAppMessageCacheLoading = false;

    /**
     * Indicates whether the In-App content cache has been loaded from the storage.
     */
    boolean  inAppContentCacheLoaded = false;

    /**
     * Indicates whether the In-App content cache is currently being loaded.
     */
    boolean  inAppContentCacheLoading = false;

    /**
     * Indicates whether the event cache has been loaded from the storage.
     */
    boolean  eventCacheLoaded = false;

    /**
     * Indicates whether the latest notification cache has been loaded from the storage.
     */
    boolean  notificationCacheLoaded = false;

    /**
     * Creates a cache manager without initializing it.
     */
    CacheManager(){}

    /**
     * Same as the no-argument constructor followed by init(context).
     */
    CacheManager(Context context){
        init(context);
    }

    /**
     * Reference set in the init(Context) method.
     */
    SMClearCache itemLifeSpan;

    /**
     * Initializes the CacheManager.
     *
     * @param context The application context.
     */
    void init(Context context){
        this.context = context;
        // The lifespan is resolved only here. Later changes to the SMManager settings don't affect
        // this instance until init runs again.
        this.itemLifeSpan = getItemLifeSpan();
    }

    /**
     * Gets the automatic lifespan of any cache item based on the SDK features activated.
     *
     * @return The automatic lifespan of any cache item.
     */
    SMClearCache getItemLifeSpan(){
        // Auto becomes Week when In-App messages are activated and Day otherwise. Any other
        // setting, None included, is used as it is.
        if(SMManager.CACHE_ITEM_LIFE_SPAN == SMClearCache.Auto) {
            if(SMManager.inAppMessagesActivated)
                return SMClearCache.Week;
            else
                return SMClearCache.Day;
        }
        else
            return SMManager.CACHE_ITEM_LIFE_SPAN;
    }

    /**
     * Loads all caches synchronously. It should only be called from a background thread for application performance.
     */
    void loadCache() {

        SMLog.i("SM_SDK", "All cache loading...");

        StorageManager storageManager = getStorageManager();

        // Each loader falls back to a new empty instance when the file is missing, unreadable or
        // null. The field stays null only if that instantiation fails too.
        this.inAppMessagesCache = this.loadSingleCache(HashMap.class, IN_APP_MESSAGES_CACHE);
        // Each flag is set right after its load, so the async loaders skip work already done here.
        this.inAppMessageCacheLoaded = true;

        this.inAppContentCache = this.loadSingleCache(HashMap.class, IN_APP_CONTENT_CACHE);
        this.inAppContentCacheLoaded = true;

        this.eventsCache = this.loadSingleCache(CopyOnWriteArrayList.class, EVENTS_CACHE);
        this.eventCacheLoaded = true;

        // Loading latest notification
        try {
            // The notification gets no upgrade and no empty fallback; null means there is no
            // notification.
            this.latestNotification = (NotificationMessage) storageManager.readFromPrivateFile(NOTIFICATIONS_CACHE);
        }
        catch (Exception e) {
            this.latestNotification = null;
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }
        this.notificationCacheLoaded = true;

        SMLog.i("SM_SDK", "All cache loaded");

        // The purge needs the loaded messages. It also stores the clear time, so with a lifespan
        // other than None it runs at most once per CLEAR_INTERVAL.
        if(isLastClearTooOld())
            this.clearInAppMessageCache();
    }

    /**
     * Asynchronously loads a specific cache type and executes a callback.
     *
     * @param cacheClass Class of the cache.
     * @param cacheType Type of the cache.
     * @param callback Callback to execute upon loading the cache.
     * @param <T> Class of the cache.
     */
    <T> void asyncLoadSingleCache(final Class<T> cacheClass, final String cacheType, final GlobalCallback callback)
    {
        try {
            // The callback receives either the upgraded stored cache or a new instance of
            // cacheClass. It is not called if the read can't be scheduled or the instantiation
            // fails.
            this.getStorageManager().asyncReadFromPrivateFile(cacheType, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object value) {

                    // The upgrade runs before the null check, so an old-format file still reaches
                    // the callback in the current shape.
                    T cache = (T) upgradeCacheIfNeeded(value, cacheType);

                    if(cache == null){
                        try {
                            cache = cacheClass.newInstance();
                            callback.onAfterProcess(cache);
                        }
                        catch (Exception e) {
                            SMLog.e("SM_SDK", "An error occurred while instantiating a cache object", e);
                        }
                    }
                    else{
                        callback.onAfterProcess(cache);
                    }
                }
            });
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }
    }

    /**
     * Synchronously loads a single cache. It should only be called from a background thread for application performance.
     *
     * @param cacheClass Class of the cache.
     * @param cacheType Type of the cache.
     * @param <T> Class of the cache.
     *
     * @return the cache object.
     */
    <T> T loadSingleCache(final Class<T> cacheClass, final String cacheType) {

        // A read or upgrade failure is logged and treated like a missing file.
        T cache = null;
        try {
            final Object obj = getStorageManager().readFromPrivateFile(cacheType);
            cache = (T) upgradeCacheIfNeeded(obj, cacheType);
        }
        catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }
        if(cache == null){
            try {
                // cacheClass needs an accessible no-argument constructor; otherwise null is
                // returned.
                cache = cacheClass.newInstance();
            }
            catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while instantiating a cache object", e);
            }
        }

        return cache;
    }

    /**
     * Upgrades a cached object to the current version used based on its cache type.
     *
     * @param value Cache object.
     * @param cacheType Cache type.
     *
     * @return The upgraded cache object.
     */
    Object upgradeCacheIfNeeded(Object value, String cacheType){

        // saveEventsCache writes a plain ArrayList, so this conversion runs on every load of the
        // events file. A CopyOnWriteArrayList is not an ArrayList and passes through unchanged.
        if(cacheType.equals(EVENTS_CACHE) && value instanceof ArrayList){

            ArrayList<SMEvent> oldCache = (ArrayList<SMEvent>) value;
            value = this.convertArrayListToCopyOnWriteArrayList(oldCache);

        }
        else if(cacheType.equals(IN_APP_MESSAGES_CACHE)){

            // A null map passes through unchanged, and the loaders then substitute an empty one.
            HashMap inAppMessagesCache = (HashMap) value;
            if(inAppMessagesCache != null && !inAppMessagesCache.isEmpty()){

                // Only the first entry is checked, so the map is taken to hold one element type
                // throughout. If that entry is not an SMInAppMessage, every value is converted as
                // an InternalInAppMessage.
                Object firstMessageObj = inAppMessagesCache.get(inAppMessagesCache.keySet().toArray()[0]);
                if(!(firstMessageObj instanceof SMInAppMessage)){

                    HashMap<String, InternalInAppMessage> oldCache = (HashMap<String, InternalInAppMessage>) value;
                    value = this.convertInternalInAppMessagesToSMInAppMessages(oldCache);
                }
            }
        }

        return value;
    }

    /**
     * Converts an ArrayList of events into a CopyOnWriteArrayList of events.
     *
     * @param oldCache The ArrayList to convert to CopyOnWriteArrayList.
     *
     * @return The CopyOnWriteArrayList of events.
     */
    private CopyOnWriteArrayList<SMEvent> convertArrayListToCopyOnWriteArrayList(ArrayList<SMEvent> oldCache){
        return new CopyOnWriteArrayList<>(oldCache);
    }

    /**
     * Converts a HashMap of InternalInAppMessages into a HashMap of SMInAppMessages.
     *
     * @param oldCache The HashMap to convert to HashMap<String, SMInAppMessage>.
     *
     * @return The HashMap of SMInAppMessages.
     */
    private HashMap<String, SMInAppMessage> convertInternalInAppMessagesToSMInAppMessages(HashMap<String, InternalInAppMessage> oldCache){
        HashMap<String, SMInAppMessage> cache = new HashMap<String, SMInAppMessage>();
        for (String key : oldCache.keySet()) {
            cache.put(key, new SMInAppMessage(oldCache.get(key)));
        }
        return cache;
    }

    /**
     * Indicates if it's time for the In-App message cache to be purged.
     *
     * @return true if the last purge occurred more than 24 hours ago, false otherwise.
     */
    boolean isLastClearTooOld() {
        // A missing or empty stored value counts as too old, so the first purge check always
        // succeeds.
        boolean tooOld = true;

        String lastClearTimeString = this.getStorageManager().read(LAST_CLEAR_TIME);
        if (!TextUtils.isEmpty(lastClearTimeString)) {
            long now = this.getDate().getTime();
            // The stored value is epoch milliseconds, as written by clearInAppMessageCache. A
            // non-numeric value throws NumberFormatException to the caller.
            long lastClearTime = Long.parseLong(lastClearTimeString);
            tooOld = (now - lastClearTime) > CLEAR_INTERVAL;
        }

        return tooOld;
    }

    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private final long CLEAR_INTERVAL = 86400000;

    static final String IN_APP_MESSAGES_CACHE = "SMInAppMessagesCache";
    static final String IN_APP_CONTENT_CACHE = "SMInAppContentCache";
    static final String NOTIFICATIONS_CACHE = "SMNotificationsCache";
    static final String EVENTS_CACHE = "SMEventsCache";
    static final String LAST_CLEAR_TIME = "SMLastClearTime";

    /**
     * Loads In-App messages into cache and executes the callback.
     *
     * @param callback Callback to execute post loading.
     */
    void asyncLoadInAppMessageCache(final GlobalCallback callback)
    {
        // There are three cases: start a load, queue the callback while a load is running, or call
        // it at once when already loaded. The loading flag stops a second caller from starting
        // another read.
        if(!this.inAppMessageCacheLoaded && !this.inAppMessageCacheLoading){

            this.inAppMessageCacheLoading = true;

            if(callback != null)
                this.inAppMessageCallbacks.add(callback);

            SMLog.i("SM_SDK", "Loading In-App message cache...");

            this.asyncLoadSingleCache(HashMap.class, IN_APP_MESSAGES_CACHE, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object value) {

                    // Unless the cache was loaded in the meantime, the stored messages are kept
                    // under those added while they were read.
                    if(!CacheManager.this.inAppMessageCacheLoaded) {
                        HashMap<String, SMInAppMessage> stored = (HashMap<String, SMInAppMessage>) value;
                        stored.putAll(CacheManager.this.inAppMessagesCache);
                        CacheManager.this.inAppMessagesCache = stored;
                    }

                    // The flags are set before the purge and the callbacks, so code run from a
                    // callback sees the cache as loaded.
                    CacheManager.this.inAppMessageCacheLoaded = true;
                    CacheManager.this.inAppMessageCacheLoading = false;

                    SMLog.i("SM_SDK", "In-App message cache loaded");

                    // The purge runs before the queued callbacks, so they only see unexpired
                    // messages. The callbacks receive null and read the cache field instead.
                    if(CacheManager.this.isLastClearTooOld())
                        CacheManager.this.clearInAppMessageCache();

                    for (GlobalCallback currentCallback : CacheManager.this.inAppMessageCallbacks) {
                        try {
                            currentCallback.onAfterProcess(null);
                        }catch(Exception e){
                            SMLog.e("SM_SDK", "Error while executing callback", e);
                        }
                    }
                    // The queue is dropped once every queued callback has run. Later callers take
                    // the already-loaded branch.
                    CacheManager.this.inAppMessageCallbacks = null;
                }
            });
        }
        else if(!this.inAppMessageCacheLoaded && callback != null)
            this.inAppMessageCallbacks.add(callback);
        else if(this.inAppMessageCacheLoaded && callback != null)
            callback.onAfterProcess(null);
    }

    /**
     * Clears In-App messages that have expired.
     */
    void clearInAppMessageCache() {
        long now = this.getDate().getTime();
        boolean clear = false;

        long interval = 0;
        // With lifespan None, nothing is removed and the clear time is not written.
        if (this.itemLifeSpan != SMClearCache.None) {
            // Intervals in milliseconds: Day 86,400,000 (24 h), Week 604,800,000 (7 days), Month
            // 2,592,000,000 (30 days), Quarter 7,776,000,000 (90 days).
            switch(itemLifeSpan) {
                case Day:
                    interval = 86400000L;
                    break;
                case Week:
                    interval = 604800000L;
                    break;
                case Month:
                    interval = 2592000000L;
                    break;
                case Quarter:
                    interval = 7776000000L;
                    break;
            }
            // With Week and now = 1,000,000,000,000, any message received before 999,395,200,000
            // is removed.
            long limitDate = now - interval;
            // Entries are removed through the iterator; removing through the map during the loop
            // would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, SMInAppMessage>> iter = this.inAppMessagesCache.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, SMInAppMessage> entry = iter.next();
                SMInAppMessage currentMessage = entry.getValue();
                if(currentMessage.receptionDate < limitDate) {
                    iter.remove();
                    clear = true;
                }
            }

            StorageManager storageManager = this.getStorageManager();

            // Storage is rewritten only when something was removed. The clear time is written on
            // every run, so the next purge waits another CLEAR_INTERVAL.
            if(clear)
                this.saveInAppMessageCache();

            // Saving last clear time
            storageManager.write(LAST_CLEAR_TIME, String.valueOf(now));
        }
    }

    /**
     * Adds an In-App message into cache.
     *
     * @param message The message to add to cache.
     */
    void addToInAppMessageCache(SMInAppMessage message){
        // With lifespan None, messages are not cached at all.
        if (this.itemLifeSpan != SMClearCache.None) {
            long now = this.getDate().getTime();
            // The reception date is overwritten with the local add time, and the purge measures
            // age from this value.
            message.receptionDate = now;
            // A message with the same id replaces the earlier one and restarts its lifespan.
            this.inAppMessagesCache.put(message.id, message);
            this.saveInAppMessageCache();
        }
    }

    /**
     * Adds a collection of In-App messages into cache.
     *
     * @param messages The messages to add to cache.
     */
    void addToInAppMessageCache(ArrayList<SMInAppMessage> messages){
        if (this.itemLifeSpan != SMClearCache.None) {
            long now = this.getDate().getTime();
            // All messages in the batch share one timestamp and are written with a single save.
            for (SMInAppMessage currentMessage : messages) {
                currentMessage.receptionDate = now;
                this.inAppMessagesCache.put(currentMessage.id, currentMessage);
            }
            this.saveInAppMessageCache();
        }
    }

    /**
     * Gets an In-App message from cache.
     *
     * @param messageId The id of the message to get from cache.
     * @return The In-App message from cache with the given id.
     */
    SMInAppMessage getFromInAppMessageCache(String messageId){
        return this.inAppMessagesCache.get(messageId);
    }

    /**
     * Saves the In-App message cache to the storage.
     */
    void saveInAppMessageCache(){
        try {
            // Storage receives a copy of the map, so later changes to the live map are not part of
            // this write.
            this.getStorageManager().writeInPrivateFile(IN_APP_MESSAGES_CACHE, new HashMap<>(this.inAppMessagesCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    ArrayList<SMInAppMessage> getInAppMessages(){
        // Returns a new list; changing it does not change the cache.
        return new ArrayList<>(this.inAppMessagesCache.values());
    }

    /**
     * Loads In-App content into cache and executes the callback.
     *
     * @param callback Callback to execute post loading.
     */
    void asyncLoadInAppContentCache(final GlobalCallback callback){

        // Same three cases as the In-App message loader, but no purge follows this load.
        if(!this.inAppContentCacheLoaded && !this.inAppContentCacheLoading){

            this.inAppContentCacheLoading = true;

            if(callback != null)
                this.inAppContentCallbacks.add(callback);

            SMLog.i("SM_SDK", "Loading In-App content cache...");

            this.asyncLoadSingleCache(HashMap.class, IN_APP_CONTENT_CACHE, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object value) {

                    // Checks that we haven't loaded it in the meantime
                    if(CacheManager.this.inAppContentCache.isEmpty())
                        CacheManager.this.inAppContentCache = (HashMap<String, ArrayList<SMInAppContent>>) value;

                    CacheManager.this.inAppContentCacheLoading = false;
                    CacheManager.this.inAppContentCacheLoaded = true;

                    SMLog.i("SM_SDK", "In-App content cache loaded");

                    for (GlobalCallback currentCallback : CacheManager.this.inAppContentCallbacks) {
                        try {
                            currentCallback.onAfterProcess(null);
                        }catch(Exception e){
                            SMLog.e("SM_SDK", "Error while executing callback", e);
                        }
                    }

                    // The queue is dropped once every queued callback has run. Later callers take
                    // the already-loaded branch.
                    CacheManager.this.inAppContentCallbacks = null;
                }
            });
        }
        else if(!this.inAppContentCacheLoaded && callback != null) // Case where the cache is being loaded but not done yet
            this.inAppContentCallbacks.add(callback);
        else if(this.inAppContentCacheLoaded && callback != null) // Case where the cache is already loaded
            callback.onAfterProcess(null);
    }

    /**
     * Adds In-App contents into cache.
     *
     * @param inAppContents List of In-App contents to add to cache.
     */
    void addToInAppContentCache(ArrayList<SMInAppContent> inAppContents){
        if(inAppContents != null){
            for(SMInAppContent currentSmInAppContent : inAppContents) {
                // The first content of a category creates its list. Duplicates are not checked, so
                // adding the same content twice keeps both copies.
                if(!this.inAppContentCache.containsKey(currentSmInAppContent.category)) {
                    this.inAppContentCache.put(currentSmInAppContent.category, new ArrayList<SMInAppContent>());
                }
                this.inAppContentCache.get(currentSmInAppContent.category).add(currentSmInAppContent);
            }

            // Every category is sorted again, not only those touched, with the newest creation
            // first. Collections.sort is stable, so contents with equal creation keep their order.
            for(Map.Entry<String, ArrayList<SMInAppContent>> currentCategory : this.inAppContentCache.entrySet()) {
                Collections.sort(currentCategory.getValue(), new Comparator<SMInAppContent>() {
                    @Override
                    public int compare(SMInAppContent inApp1, SMInAppContent inApp2) {
                        if(inApp1.creation > inApp2.creation)
                            return -1;
                        else if(inApp1.creation == inApp2.creation)
                            return 0;
                        else
                            return 1;
                    }
                });
            }
        }
    }

    /**
     * Gets In-App contents from cache based on their category.
     *
     * @param category Category of the Contents to get from cache.
     *
     * @return The list of contents from cache with the given category.
     */
    ArrayList<SMInAppContent> getInAppContents(String category){

        ArrayList<SMInAppContent> inAppContentInThisCategory;

        // An existing category returns the cached list itself, so changes to it change the cache.
        // A missing category gives a new empty list that is not stored.
        if(this.inAppContentCache.containsKey(category))
            inAppContentInThisCategory = this.inAppContentCache.get(category);
        else
            inAppContentInThisCategory = new ArrayList<>();

        return inAppContentInThisCategory;
    }

    /**
     * Gets the downloaded In-App content images from cache.
     *
     * @return Hash map of the In-App content images downloaded associated to their content id.
     */
    HashMap<String, Bitmap> getDownloadedImages(){
        // Images are keyed by content id, and contents without an image are skipped. If an id
        // appears in two categories, the last one visited wins.
        HashMap<String, Bitmap> downloadedImages = new HashMap<>();

        for(Map.Entry<String, ArrayList<SMInAppContent>> currentCategory : this.inAppContentCache.entrySet()) {
            ArrayList<SMInAppContent> category = currentCategory.getValue();
            for (SMInAppContent content : category) {
                if(content.image != null)
                    downloadedImages.put(content.id, content.image);
            }
        }

        return downloadedImages;
    }

    /**
     * Clears the In-App content cache.
     */
    void clearInAppContentCache(){
        // This only clears memory; saveInAppContentCache must run to clear the stored file.
        this.inAppContentCache = new HashMap<>();
    }

    /**
     * Saves the In-App content cache to the storage.
     */
    void saveInAppContentCache(){
        try {
            this.getStorageManager().writeInPrivateFile(IN_APP_CONTENT_CACHE, new HashMap<>(this.inAppContentCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    /**
     * Loads events into cache and executes the callback.
     *
     * @param callback Callback to execute post loading.
     */
    void asyncLoadEventCache(final GlobalCallback callback){

        // Only the loaded flag is checked, so each call made before loading finishes starts its
        // own read, and only the first read to finish is merged.
        if(!this.eventCacheLoaded) {

            SMLog.i("SM_SDK", "Loading event cache...");

            this.asyncLoadSingleCache(CopyOnWriteArrayList.class, EVENTS_CACHE, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object value) {

                    // Events added before the stored ones arrived are kept and appended after
                    // them, so the stored events come first. A cache already loaded is kept.
                    if (!CacheManager.this.eventCacheLoaded) {
                        if (CacheManager.this.eventsCache.isEmpty()) {
                            CacheManager.this.eventsCache = (CopyOnWriteArrayList<SMEvent>) value;
                        } else {
                            CopyOnWriteArrayList<SMEvent> temp = CacheManager.this.eventsCache;
                            CacheManager.this.eventsCache = (CopyOnWriteArrayList<SMEvent>) value;
                            CacheManager.this.eventsCache.addAll(temp);
                        }
                    }

                    CacheManager.this.eventCacheLoaded = true;

                    SMLog.i("SM_SDK", "Event cache loaded");

                    if(callback != null)
                        callback.onAfterProcess(null);
                }
            });
        }
        else if(callback != null)
            callback.onAfterProcess(null);
    }

    /**
     * Adds an event to cache and immediately saves it.
     *
     * @param event Event to add to cache.
     */
    void addToEventsCache(SMEvent event){
        // Each add rewrites the whole event file.
        this.eventsCache.add(event);
        this.saveEventsCache();
    }

    /**
     * Gets the event cache.
     *
     * @return Events cache.
     */
    CopyOnWriteArrayList<SMEvent> getEventsCache(){
        // Returns the live list. Iterating a CopyOnWriteArrayList works on a snapshot, so callers
        // may iterate while events are added.
        return this.eventsCache;
    }

    /**
     * Removes an event from cache and immediately saves it.
     *
     * @param event Event to remove from cache.
     */
    void removeFromEventsCache(SMEvent event){
        this.eventsCache.remove(event);
        this.saveEventsCache();
    }

    /**
     * Clears events cache.
     */
    void clearEventsCache(){
        // The list is replaced rather than emptied, so a list returned earlier by getEventsCache
        // keeps its events.
        this.eventsCache = new CopyOnWriteArrayList<SMEvent>();
        this.saveEventsCache();
    }

    /**
     * Saves events cache to the storage.
     */
    void saveEventsCache(){
        try {
            // Stored as an ArrayList; upgradeCacheIfNeeded turns it back into a
            // CopyOnWriteArrayList on load.
            this.getStorageManager().writeInPrivateFile(EVENTS_CACHE, new ArrayList<>(this.eventsCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    /**
     * Loads latest notification into cache and executes the callback.
     *
     * @param callback Callback to execute post loading.
     */
    void asyncLoadNotificationCache(final GlobalCallback callback){

        if(!this.notificationCacheLoaded) {

            SMLog.i("SM_SDK", "Loading notification cache...");

            this.getStorageManager().asyncReadFromPrivateFile(NOTIFICATIONS_CACHE, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object value) {

                    // A notification set before the stored one arrived takes precedence.
                    if(CacheManager.this.latestNotification == null)
                        CacheManager.this.latestNotification = (NotificationMessage) value;

                    CacheManager.this.notificationCacheLoaded = true;

                    SMLog.i("SM_SDK", "Notification cache loaded");

                    if(callback != null)
                        callback.onAfterProcess(null);
                }
            });
        }
        else if(callback != null)
            callback.onAfterProcess(null);
    }

    /**
     * Assigns the latest notification message and saves it to the storage.
     *
     * @param latestNotification Latest notification to save to cache.
     */
    void setLatestNotification(NotificationMessage latestNotification){

        this.latestNotification = latestNotification;

        try {
            // A null notification is passed to storage as it is.
            this.getStorageManager().writeInPrivateFile(NOTIFICATIONS_CACHE, this.latestNotification);
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    /**
     * Gets the latest notification.
     *
     * @return The latest notification in cache.
     */
    NotificationMessage getLatestNotification(){
        return this.latestNotification;
    }
}
