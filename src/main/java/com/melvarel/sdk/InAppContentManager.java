/*
 * Keeps the cached in-app content up to date and hands out the items that may still be shown.
 * fetchNewContent loads the cache asynchronously, asks the base class whether the refresh interval
 * has passed, and on a server reply storeNewContent empties the cache, parses the new items,
 * reuses or downloads their images, saves, and announces per-category counts by broadcast and
 * LiveData. Readers call getUsableContent, either with a callback after the cache load or directly
 * on the cache as it stands; both go through filterContents. markAsSeen and a finished image
 * download change an item in place and save the cache again.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

class InAppContentManager extends InAppManager {
    DownloadAsyncTask getDownloadAsyncTask(AfterDownload afterDownload) { return new DownloadAsyncTask(afterDownload); }

    /**
     * The type name prefixes the stored last-fetch key, keeping it apart from the key the message
     * manager stores.
     */
    public InAppContentManager() { super("SMInAppContent"); }

    void fetchNewContent(final Context context) {
        final SMManager smManager = getSMManager();
        smManager.getCacheManager().asyncLoadInAppContentCache(new GlobalCallback() {
            @Override
            public void onAfterProcess(Object result) {
                // Only compared with FETCH_NOT_NEEDED; getContent takes no date, so every fetch
                // asks for the full set.
                long lastFetch = isItTimeToGetNewData(context, SMManager.IN_APP_CONTENT_REFRESH_TYPE);
                // Taken before the request so the stored last-fetch time is when the request
                // started, not when the reply arrived.
                final long now = getDate().getTime();
                if(lastFetch != FETCH_NOT_NEEDED) {
                    SMCallback getCallback = new SMCallback() {
                        @Override
                        public void onSuccess(String result) {
                            SMLog.i("SM_SDK", context.getString(R.string.sm_content_retrieved_from_server));
                            storeNewContent(context, result, now);
                        }

                        @Override
                        public void onError(int mobileContentResponseCode, Exception ex) {
                            // The last-fetch time is only written in storeNewContent, so after an
                            // error the next call tries again.
                            SMLog.d("SM_SDK", context.getString(R.string.sm_error_getting_content_from_server));
                        }
                    };
                    getWebServiceManager(context).getContent(getCallback);
                }
                else {
                    SMLog.d("SM_SDK", "In-App contents: no fetch needed");
                }
            }
        });
    }

    /**
     * The callback may be null, in which case the filtered list is built and dropped.
     */
    void getUsableContent(final String category, final SMContentType type, final int max, final GlobalCallback callback) {
        SMManager smManager = getSMManager();
        smManager.getCacheManager().asyncLoadInAppContentCache(new GlobalCallback() {
            @Override
            public void onAfterProcess(Object result) {
                SMManager smManager = getSMManager();
                ArrayList<SMInAppContent> contents = smManager.getCacheManager().getInAppContents(category);
                ArrayList<SMInAppContent> usableContent = filterContents(contents, type, max);
                if(callback != null) callback.onAfterProcess(usableContent);
            }
        });
    }

    /**
     * Reads the cache as it is in memory, without waiting for an asynchronous load as the callback
     * form does.
     */
    ArrayList<SMInAppContent> getUsableContent(String category, SMContentType type, int max) {
        SMManager smManager = getSMManager();
        ArrayList<SMInAppContent> contents = smManager.getCacheManager().getInAppContents(category);

        return filterContents(contents, type, max);
    }

    /**
     * Keeps the list order and stops once max items pass; max -1 means no limit and any other
     * value below 1 gives an empty list. Example: max 2 over [A expired, B ok, C ok, D ok] returns
     * [B, C] and never looks at D.
     */
    ArrayList<SMInAppContent> filterContents(ArrayList<SMInAppContent> contents, SMContentType type, int max) {
        ArrayList<SMInAppContent> usableContents = new ArrayList<>();

        long now = getDate().getTime();
        int nbValidAdded = 0;
        for(int i = 0, size = contents.size(); (max == -1 || nbValidAdded < max) && i < size ; i++)
        {
            SMInAppContent inAppContent = contents.get(i);

            // if good type and the expiration not passed and (displayed until replaced or not already seen or first seen in this session)
            if(inAppContent.type.equals(type)
                    && (inAppContent.expiration == 0 || inAppContent.expiration > now)
                    && (inAppContent.displayMode == SMInAppContent.DisplayMode.UntilReplaced || !inAppContent.seen || inAppContent.firstSeenInCurrentSession))
            {
                usableContents.add(contents.get(i));
                nbValidAdded++;
            }
        }
        return usableContents;
    }

    /**
     * Only the first call changes the flags and saves; later calls do nothing.
     */
    void markAsSeen(SMInAppContent inAppContent) {
        if(!inAppContent.seen) {
            inAppContent.seen = true;
            inAppContent.firstSeenInCurrentSession = true;
            SMManager smManager = getSMManager();
            smManager.getCacheManager().saveInAppContentCache();
        }
    }

    void storeNewContent(Context context, String data, long now) {
        // Recorded before the empty check, so an empty reply still counts as a fetch and postpones
        // the next one by the refresh interval.
        setLastFetch(context, now);

        if (TextUtils.isEmpty(data)) return;

        ArrayList<SMInAppContent> newContents = new ArrayList<>();
        CacheManager cacheManager = getSMManager().getCacheManager();
        JSONArray inAppContentJSON;
        HashMap<String, Integer> contentRepartition = new HashMap<String, Integer>();
        // Read before the cache is cleared so items whose id reappears can take their bitmap
        // without a new download.
        HashMap<String, Bitmap> downloadedImages = cacheManager.getDownloadedImages();
        // The cache is cleared here, but the new items are added only after every array element
        // has parsed.
        cacheManager.clearInAppContentCache();

        try {
            inAppContentJSON = new JSONArray(data);
            int size = inAppContentJSON.length();

            SMInAppContent inAppContent;
            for(int i = 0; i < size ; i++)
            {
                inAppContent = new SMInAppContent(inAppContentJSON.get(i).toString());
                newContents.add(inAppContent);

                // Counts items per category, e.g. categories [news, news, promo] give {news=2,
                // promo=1}.
                if(!contentRepartition.containsKey(inAppContent.category)) {
                    contentRepartition.put(inAppContent.category, 1);
                }
                else {
                    contentRepartition.put(inAppContent.category, contentRepartition.get(inAppContent.category) + 1);
                }

                // Only Image items flagged toBeDownloaded need a bitmap; a new download finishes
                // after this method returns and sets the image then.
                if(inAppContent.type.equals(SMContentType.Image) && inAppContent.toBeDownloaded) {
                    if(downloadedImages.containsKey(inAppContent.id)) {
                        inAppContent.image = downloadedImages.get(inAppContent.id);
                    }
                    else {
                        downloadImage(inAppContent);
                    }
                }
            }

            // Emptied once every new item has been matched against it.
            downloadedImages.clear();
            cacheManager.addToInAppContentCache(newContents);
            cacheManager.saveInAppContentCache();
            // The same counts go out by local broadcast and by LiveData; postValue can be called
            // from a background thread.
            sendBroadcast(context, "SMReceivedInAppContent", "SMDataInAppContents", contentRepartition);
            getSMManager().getObserverManager().getInAppContentLiveData().postValue(contentRepartition);
        }
        catch (Exception e){
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_parsing_content), e);
        }
    }

    /**
     * The bitmap arrives later; on null nothing changes and the cache is not saved.
     */
    void downloadImage(final SMInAppContent inAppContent) {
        DownloadAsyncTask downloadAsyncTask = getDownloadAsyncTask(new AfterDownload() {
            @Override
            public void onAfterDownload(Bitmap image) {
                if(image != null) {
                    inAppContent.image = image;
                    getSMManager().getCacheManager().saveInAppContentCache();
                }
            }
        });
        // For image items the body text is what the task is given to download.
        downloadAsyncTask.execute(inAppContent.body.toString());
    }
}
