/*
 * Represents a set-info event with two flags: whether it came from the user and whether it is the
 * first set-info. Both constructors set the action to SetInfo. After the base event's fields, it
 * writes a version number, then fromUser as a Boolean object, then first as a primitive boolean.
 * It reads them back in that order and uses the stored version to skip fields that older streams
 * lack.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/* package */class SMEventSetInfo extends SMEvent {
    /**
     * *************************************************************************************************
     * STATIC											                                                 *
     * *************************************************************************************************
     * The constant for the serialization
     */
    static final long serialVersionUID = 1L;

    double smVersion = 1.5;

    boolean fromUser = false;
    // Tells whether this is the first set info
    boolean first;

    // Constructor for deserialization only!
    public SMEventSetInfo() {
        super(null, null);
        // Sets the action here as well, so an instance built only for deserialization still
        // reports SetInfo.
        Action = SMEventActionEnum.SetInfo;
    }

    public SMEventSetInfo(SMCallback cb, boolean first) {
        super(null, cb);
        Action = SMEventActionEnum.SetInfo;
        this.first = first;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        if (!super.equals(other)) return false;

        SMEventSetInfo that = (SMEventSetInfo) other;

        if (fromUser != that.fromUser) return false;
        return first == that.first;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (fromUser ? 1 : 0);
        result = 31 * result + (first ? 1 : 0);
        return result;
    }

    /**
     * Function call while deserializing object
     *
     * @param serializedObject the readed object
     */
    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException, ClassNotFoundException {
        super.readExternal(serializedObject);

        try {
            double serializedVersion = (Double) serializedObject.readObject();
            // Streams older than 1.41 carry no fromUser and streams older than 1.5 carry no first;
            // for example, a 1.41 stream reads fromUser and leaves first false.
            if (serializedVersion >= 1.41) {
                fromUser = (Boolean) serializedObject.readObject();
            }
            if (serializedVersion >= 1.5) {
                first = serializedObject.readBoolean();
            }
        } catch (Exception e) {
            // Any read failure is logged and swallowed, leaving the flags not yet read at their
            // defaults.
            SMLog.d("SM_SDK", "Deserialization of earlier event in 1.4.1");
        }
    }

    /**
     * Function call while serializing object
     *
     * @param serializedObject the object to save
     */
    @Override
    public void writeExternal(ObjectOutput serializedObject) throws IOException {
        super.writeExternal(serializedObject);

        serializedObject.writeObject(smVersion);

        serializedObject.writeObject(fromUser);

        // Written as a primitive boolean, so it must be read with readBoolean, not readObject.
        serializedObject.writeBoolean(first);
    }


}
