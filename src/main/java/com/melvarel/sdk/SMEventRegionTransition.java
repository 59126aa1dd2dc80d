package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base for region events. It adds a region ID after SMEvent's fields, and subclasses append their
 * own fields after that.
 */
class SMEventRegionTransition extends SMEvent {

    /**
     * *************************************************************************************************
     * STATIC											                                                 *
     * *************************************************************************************************
     * The constant for the serialization
     */
    static final long serialVersionUID = 1L;

    double smVersion = 1.5;

    /**
     * The region ID
     */
    public String regionId;

    /**
     * The constructor for serialization
     */
    public SMEventRegionTransition() {
    }

    /**
     * Create the event
     *
     * @param regionId The ID of the region
     */
    public SMEventRegionTransition(String regionId) {
        // Region events carry no extra data and no callback.
        super(null, null);
        this.regionId = regionId;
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

        SMEventRegionTransition that = (SMEventRegionTransition) other;

        // regionId is dereferenced, so both events must have one. The no-arg constructor leaves it
        // null until readExternal fills it.
        return regionId.equals(that.regionId);
    }

    /**
     * Method to compute a hash code
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same regionId as equals, so it has the same non-null requirement.
        result = 31 * result + regionId.hashCode();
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

        // The serialized version is read but not used
        ((Double) serializedObject.readObject()).doubleValue();

        // Must stay in step with writeExternal: version marker first, then the region ID. The
        // marker is read and discarded.
        regionId = (String) serializedObject.readObject();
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

        // Written after super's fields and the version, matching the order readExternal consumes.
        serializedObject.writeObject(regionId);
    }
}
