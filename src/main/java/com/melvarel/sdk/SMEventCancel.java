/*
 * Cancel-button click: stores the label "Cancel", replaces the ClickButton action with
 * ClickButtonCancel, and adds no serialized fields of its own.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

class SMEventCancel extends SMEventButtonClick {
    static final long serialVersionUID = 1;

    public SMEventCancel() {
        super();
    }

    public SMEventCancel(String btnId, String pushId,
                         BaseMessage.LogicalType type, Hashtable<String, String> data,
                         Hashtable<String, String> btnData) {
        super(btnId, "Cancel", pushId, type, data, btnData);
        this.Action = SMEventActionEnum.ClickButtonCancel;
    }
}
