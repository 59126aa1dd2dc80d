package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/* package */class SMEventRegionIntersectionExit extends SMEventRegionTransition {
    /**
     * *************************************************************************************************
     * STATIC											                                             *
     * *************************************************************************************************
     * The constant for the serialization
     */
    static final long serialVersionUID = 1L;

    /**
     * Hides the base class's smVersion. Each level writes its own copy, so two version markers
     * appear in the stream, the base class's first.
     */
    double smVersion = 1.5;
    /**
     * The time spent in the region
     */
    long timeSpent;

    /**
     * *************************************************************************************************
     * PUBLIC											                                                 *
     * *************************************************************************************************
     * The constructor for serialization
     */
    public SMEventRegionIntersectionExit() {
    }

    /**
     * Create the event
     *
     * @param regionId  The ID of the region
     * @param timeSpent The time in the region
     */
    public SMEventRegionIntersectionExit(String regionId, long timeSpent) {
        // The base constructor stores the region ID and passes null data and a null callback to
        // SMEvent.
        super(regionId);
        this.timeSpent = timeSpent;
        Action = SMEventActionEnum.RegionIntersectionExit;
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
        // The region ID and SMEvent state must also match. The getClass check keeps an enter and
        // an exit for the same region unequal.
        if (!super.equals(other)) return false;

        SMEventRegionIntersectionExit that = (SMEventRegionIntersectionExit) other;

        return timeSpent == that.timeSpent;
    }

    /**
     * Method to compute a hash code
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit value into an int the same way Long.hashCode does. For example,
        // timeSpent = 2^32 + 5 gives 1 ^ 5 = 4.
        result = 31 * result + (int) (timeSpent ^ (timeSpent >>> 32));
        return result;
    }

    /**
     * Function call while deserializing object
     *
     * @param serializedObject the readed object
     */
    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal exactly: base fields, then this class's version
        // marker, then timeSpent as a primitive long.
        super.readExternal(serializedObject);

        // The serialized version is read but not used
        ((Double) serializedObject.readObject()).doubleValue();
        timeSpent = serializedObject.readLong();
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
        serializedObject.writeLong(timeSpent);
    }
}
