/*
 * Region entry event for a region id, marked with the RegionOnEnter action; it does not override
 * serialization.
 */
package com.melvarel.sdk;

class SMEventRegionEnter extends SMEventRegionTransition {
    static final long serialVersionUID = 1;
    double smVersion = 1.5;

    public SMEventRegionEnter() {
        super();
    }

    public SMEventRegionEnter(String region_id) {
        super(region_id);
        this.Action = SMEventActionEnum.RegionOnEnter;

    }
}
