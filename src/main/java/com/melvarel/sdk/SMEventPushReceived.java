/*
 * Message-received event: sets Action to PushReceived and otherwise stores and serializes exactly
 * what SMEventAction does.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

class SMEventPushReceived extends SMEventAction {

    static final long serialVersionUID = 1;

    public SMEventPushReceived() {
    }

    public SMEventPushReceived(String pushId, BaseMessage.LogicalType type,
                               Hashtable<String, String> data) {
        super(pushId, type, data);
        this.Action = SMEventActionEnum.PushReceived;
    }
}
