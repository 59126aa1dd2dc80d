package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Trigger request tied to a region. The stream holds SMEvent's fields, the transition's version
 * and region ID, then this class's version, event and triggerId.
 */
class SMEventTriggerExecution extends SMEventRegionTransition {
    /**
     * *************************************************************************************************
     * STATIC											                                             *
     * *************************************************************************************************
     * The constant for the serialization
     */
    static final long serialVersionUID = 1L;

    /**
     * The enter event type
     */
    String event;

    /**
     * The trigger Id
     */
    String triggerId;
    /**
     * Hides the base class's smVersion. Both copies are written, one per level.
     */
    double smVersion = 1.5;

    /**
     * The constructor for serialization
     */
    public SMEventTriggerExecution() {
    }

    /**
     * Create the event
     *
     * @param event     The enter event type
     * @param regionId  The ID of the region
     * @param triggerId The trigger Id
     */
    public SMEventTriggerExecution(String event, String regionId, String triggerId) {
        // Sets regionId through the transition base, which passes null data and a null callback to
        // SMEvent.
        super(regionId);
        // Set the action
        Action = SMEventActionEnum.TriggerExecutionRequest;
        // Initialize the parameters
        this.event = event;
        this.triggerId = triggerId;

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

        SMEventTriggerExecution that = (SMEventTriggerExecution) other;

        // event and triggerId are dereferenced, so both must be non-null whenever equals or
        // hashCode runs.
        if (!event.equals(that.event)) return false;
        return triggerId.equals(that.triggerId);
    }

    /**
     * Method to compute a hash code
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + event.hashCode();
        result = 31 * result + triggerId.hashCode();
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

        // Must follow writeExternal's order: event before triggerId. Both are Strings, so swapping
        // one side would silently swap their values rather than fail.
        event = (String) serializedObject.readObject();
        triggerId = (String) serializedObject.readObject();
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

        serializedObject.writeObject(event);
        // Written after the version marker and event. Keep this order in step with readExternal.
        serializedObject.writeObject(triggerId);
    }
}
