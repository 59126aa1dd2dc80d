package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Base for user events identified by an email. The stream holds SMEvent's fields, then a version
 * marker, then the email.
 */
class SMEventUser extends SMEvent {
    /**
     * STATIC											                                                 *
     * *************************************************************************************************
     * The constant for the serialization
     */
    static final long serialVersionUID = 1L;
    /**
     * Version 1.3 is written, but readExternal discards it, so changing the value does not affect
     * reading.
     */
    double smVersion = 1.3;
    /**
     * The email of the user
     */
    public String Email;

    /**
     * The constructor for deserialization
     */
    public SMEventUser() {
    }

    /**
     * Create the event
     *
     * @param email The email of the user
     * @param data  The data extra to be sent
     * @param cb    The callback instance
     */
    public SMEventUser(String email, Hashtable<String, String> data,
                       SMCallback cb) {
        super(data, cb);
        // Initialize the parameters
        Email = email;
    }

    /**
     * Method to compare objects
     *
     * @param other the object to compare with
     * @return true if the content are equals
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        if (!super.equals(other)) return false;

        SMEventUser that = (SMEventUser) other;

        // Email may be null: two null emails are equal, and null never equals a set email.
        return Email != null ? Email.equals(that.Email) : that.Email == null;

    }

    /**
     * Method to compute a hash code
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null email hashes as 0, matching the null handling in equals.
        result = 31 * result + (Email != null ? Email.hashCode() : 0);
        return result;
    }

    /**
     * Function call while deserializing object
     *
     * @param serializedObject the readed object
     */
    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException,
            ClassNotFoundException {
        super.readExternal(serializedObject);

        // The serialized version is read but not used
        ((Double) serializedObject.readObject()).doubleValue();

        // Follows the version marker, the same order writeExternal uses.
        Email = (String) serializedObject.readObject();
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

        serializedObject.writeObject(Email);
    }
}
