/*
 * Region exit event for a region id, marked with the RegionOnLeave action. It appends its own
 * version value after the parent's serialized fields, and readExternal consumes that value,
 * without using it, so the stream stays aligned.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class SMEventRegionExit extends SMEventRegionTransition {

    static final long serialVersionUID = 1;
    double smVersion = 1.5;

    public SMEventRegionExit() {
        super();
    }

    public SMEventRegionExit(String region_id) {
        super(region_id);
        this.Action = SMEventActionEnum.RegionOnLeave;
    }

    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException,
            ClassNotFoundException {
        super.readExternal(serializedObject);
        double serializedVersion = (Double) serializedObject.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput toSerialize) throws IOException {
        super.writeExternal(toSerialize);
        toSerialize.writeObject(smVersion);
    }
}
