package com.melvarel.sdk;

/* package */class SMEventRegionIntersectionEnter extends SMEventRegionTransition {
    /**
     * *************************************************************************************************
     * STATIC											                                             *
     * *************************************************************************************************
     * The constant for the serialization
     */
    static final long serialVersionUID = 1L;

    /**
     * Hides the smVersion field of SMEventRegionTransition. This class does not override
     * writeExternal, so only the base class's copy is ever written.
     */
    double smVersion = 1.5;

    /**
     * *************************************************************************************************
     * PUBLIC											                                                 *
     * *************************************************************************************************
     * The constructor for serialization
     */
    public SMEventRegionIntersectionEnter() {
    }

    /**
     * Create the event
     *
     * @param regionId The ID of the region
     */
    public SMEventRegionIntersectionEnter(String regionId) {
        // Adds no serialized fields of its own. The stream holds only SMEvent's fields, then the
        // transition's version and region ID. Only Action sets it apart from the other region
        // events.
        super(regionId);
        // Set the action
        Action = SMEventActionEnum.RegionIntersectionEnter;
    }
}
