package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * This class represent a IAM message used by the in app message manager.
 */

public class SMInAppMessage extends InternalInAppMessage implements Externalizable {
    /**
     * Externalizable still checks this id when reading a stream. The field layout itself is
     * versioned by smVersion, which is written first.
     */
    static final long serialVersionUID = 3L;
    /**
     * Written as the first object. readExternal reads the fields after title only when this value
     * is at least 3.4.
     */
    double smVersion = 3.4;
    /**
     * id and title shadow the fields of InternalInAppMessage. The constructors copy them between
     * both levels so both see the same value.
     */
    public String id = "";
    public String title = "";
    boolean seen = false;

    /**
     * Class constructor.
     */
    public SMInAppMessage() {
        super();
    }

    public SMInAppMessage(String pushObj) {
        super(pushObj);
        id = super.id;
        title = super.title;
    }

    /**
     * Copies the internal message field by field. creation, expiration and seen are not copied and
     * keep their defaults.
     */
    SMInAppMessage(InternalInAppMessage internal) {
        id = internal.id;
        super.id = id;

        title = internal.title;
        super.title = title;

        body = internal.body;
        buttons = internal.buttons;
        data = internal.data;
        logicalType = internal.logicalType;
        markers = internal.markers;

        receptionDate = internal.receptionDate;

        type = internal.type;
    }

    /**
     * Equality and hashCode use only id, so two messages with the same id are equal whatever their
     * content. id must be non-null.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof SMInAppMessage) {
            return this.id.equals(((SMInAppMessage) obj).id);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads must follow the exact order of writeExternal. Streams older than 3.4 hold only id
        // and title, and every other field keeps its default.
        double version = (Double) in.readObject();

        id = (String) in.readObject();
        super.id = id;
        title = (String) in.readObject();
        super.title = title;

        if (version >= 3.4) {
            body = (String) in.readObject();

            type = (SMMessageType) in.readObject();

            receptionDate = (Long) in.readObject();

            buttons = (SMNotificationButton[]) in.readObject();
            data = (Hashtable<String, String>) in.readObject();
            logicalType = (BaseMessage.LogicalType) in.readObject();

            markers = (SMMapMarker[]) in.readObject();

            creation = (Long) in.readObject();
            expiration = (Long) in.readObject();
            seen = (Boolean) in.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeObject boxes the double to Double, which is why readExternal casts the first object
        // to Double.
        out.writeObject(this.smVersion);

        out.writeObject(id);
        out.writeObject(title);

        out.writeObject(body);
        out.writeObject(type);
        out.writeObject(receptionDate);
        out.writeObject(buttons);
        out.writeObject(data);
        out.writeObject(logicalType);
        out.writeObject(markers);

        out.writeObject(creation);
        out.writeObject(expiration);
        out.writeObject(seen);
    }

    /**
     * Get the id Identifier of the message on the backend
     *
     * @return String identifier
     */

    public String getId() {
        return id;
    }

    /**
     * Get the title of the message
     *
     * @return String title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the body Corresponding to the text rendered in the message
     *
     * @return String body
     */
    public String getBody() {
        return body;
    }

    /**
     * Get the markers In the case of map message, the array of markers
     *
     * @return SMMapMarker[] markers
     */
    public SMMapMarker[] getMarkers() {
        return markers;
    }

    /**
     * Get the button
     *
     * @return SMNotificationButton[]
     */
    public SMNotificationButton[] getButtons() {
        return buttons;
    }

    /**
     * Get the type
     *
     * @return SMMessageType
     */
    public SMMessageType getType() {
        return type;
    }

    /**
     * Get received date
     *
     * @return long
     */
    public long getReceptionDate() {
        return receptionDate;
    }

    /**
     * Returns the creation date contained in the message
     *
     * @return long
     */
    public long getCreationDate() {
        return creation;
    }

    /**
     * Returns the expiration date contained in the message
     *
     * @return long
     */
    public long getExpirationDate() {
        return expiration;
    }

    /**
     * Returns if the message has been seen by the user
     *
     * @return true if message seen, false otherwise.
     */
    public boolean hasBeenSeen() {
        return seen;
    }
}
