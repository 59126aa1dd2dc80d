/*
 * Shows a permission explanation, then lets the callback request it again.
 */
package com.melvarel.sdk;

interface SMPermissionExplanation {

    interface SMPermissionExplanationCallback {
        void requestPermissionAgain();
    }

    void displayExplanation(SMPermissionExplanationCallback callback);
}
