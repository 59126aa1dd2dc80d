/*
 * Button response carrying a media byte array, text, or both, with Action set to MediaEvent and
 * the label "Response". The three constructors differ in the payload they set: bytes only (text
 * becomes empty), text only (media stays null and mediaSent is set true), or both. Serialization
 * appends this class's version, then media, medias, text and mediaSent after the parent fields,
 * and equals and hashCode include all four of those fields.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Hashtable;

class SMEventMedia extends SMEventButtonClick {
    static final long serialVersionUID = 1;
    /**
     * Written after the parent fields and read back without being checked.
     */
    double smVersion = 1.3;
    byte[] media;
    /**
     * Empty by default; none of these constructors sets it, so only direct assignment or
     * deserialization changes it.
     */
    String medias = "";
    String text;
    /**
     * True only when built with the text-only constructor; the other two constructors leave it
     * false.
     */
    boolean mediaSent = false;

    public SMEventMedia() {
        super();
    }

    public SMEventMedia(String btnId, String pushId,
                        BaseMessage.LogicalType type, Hashtable<String, String> data,
                        Hashtable<String, String> btnData, byte[] media) {
        super(btnId, "Response", pushId, type, data, btnData);
        this.Action = SMEventActionEnum.MediaEvent;
        this.media = media;
        this.text = "";
    }

    public SMEventMedia(String btnId, String pushId,
                        BaseMessage.LogicalType type, Hashtable<String, String> data,
                        Hashtable<String, String> btnData, String text) {
        super(btnId, "Response", pushId, type, data, btnData);
        this.Action = SMEventActionEnum.MediaEvent;
        this.text = text;
        this.mediaSent = true;
    }

    public SMEventMedia(String btnId, String pushId,
                        BaseMessage.LogicalType type, Hashtable<String, String> data,
                        Hashtable<String, String> btnData, byte[] media, String text) {
        super(btnId, "Response", pushId, type, data, btnData);
        this.Action = SMEventActionEnum.MediaEvent;
        this.media = media;
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventMedia that = (SMEventMedia) o;

        if (mediaSent != that.mediaSent) return false;
        // Arrays.equals compares byte contents, so events holding equal bytes in different arrays
        // are equal.
        if (!Arrays.equals(media, that.media)) return false;
        if (medias != null ? !medias.equals(that.medias) : that.medias != null)
            return false;
        return text != null ? text.equals(that.text) : that.text == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (media != null ? Arrays.hashCode(media) : 0);
        result = 31 * result + (medias != null ? medias.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (mediaSent ? 1 : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException, ClassNotFoundException {
        super.readExternal(serializedObject);
        double serializedVersion = (Double) serializedObject.readObject();
        this.media = (byte[]) serializedObject.readObject();
        this.medias = (String) serializedObject.readObject();
        this.text = (String) serializedObject.readObject();
        // The cast unboxes the Boolean read from the stream; writeExternal boxes the primitive the
        // same way.
        this.mediaSent = (boolean) serializedObject.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput toSerialize) throws IOException {
        super.writeExternal(toSerialize);
        toSerialize.writeObject(smVersion);
        toSerialize.writeObject(this.media);
        toSerialize.writeObject(this.medias);
        toSerialize.writeObject(this.text);
        toSerialize.writeObject(this.mediaSent);
    }

}
