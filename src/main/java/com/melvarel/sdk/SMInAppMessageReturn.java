package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * SMInAppMessageReturn
 */
public interface SMInAppMessageReturn {
    /**
     * Called with the retrieved In App messages.
     */
    void onRetrieve(ArrayList<SMInAppMessage> messages);
}
