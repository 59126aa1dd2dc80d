/*
 * Records the opening of a message, with Action set to PushOpened. The second constructor is for
 * in-app content and also stores its display mode. After the parent fields, this class writes its
 * own version and the display mode.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventPushOpened extends SMEventAction {
    static final long serialVersionUID = 1;
    /**
     * Private copy read only by this class's writeExternal, which writes 1.4.
     */
    private double smVersion = 1.4;
    SMInAppContent.DisplayMode displayMode;

    public SMEventPushOpened() {
    }

    public SMEventPushOpened(String pushId, BaseMessage.LogicalType type,
                             Hashtable<String, String> data) {
        super(pushId, type, data);
        Action = SMEventActionEnum.PushOpened;
    }

    public SMEventPushOpened(String pushId, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        super(pushId, BaseMessage.LogicalType.inAppContent, data);
        Action = SMEventActionEnum.PushOpened;
        this.displayMode = displayMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventPushOpened that = (SMEventPushOpened) o;

        return displayMode == that.displayMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (displayMode != null ? displayMode.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException, ClassNotFoundException {
        super.readExternal(serializedObject);
        // Reading the trailing version or display mode can fail for streams that lack them; the
        // exception is logged at debug level, and displayMode stays null while the parent fields
        // are already restored. A version below 1.4 also skips the display mode.
        try {
            double serializedVersion = (Double) serializedObject.readObject();
            if (serializedVersion >= 1.4) {
                this.displayMode = (SMInAppContent.DisplayMode) serializedObject.readObject();
            }
        } catch (Exception e) {
            SMLog.d("SM_SDK", "Deserialization of 1.3 event in 1.4");
        }
    }

    @Override
    public void writeExternal(ObjectOutput toSerialize) throws IOException {
        super.writeExternal(toSerialize);
        toSerialize.writeObject(smVersion);
        toSerialize.writeObject(this.displayMode);
    }

}
