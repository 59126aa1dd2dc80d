package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * SMInAppContentReturn
 */
public interface SMInAppContentReturn {
    /**
     * Called with the retrieved In App contents.
     */
    void onRetrieve(ArrayList<SMInAppContent> contents);
}
