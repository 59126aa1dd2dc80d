/*
 * Opt-out event with no data or callback, marked with the InAppOptOut action.
 */
package com.melvarel.sdk;

class SMEventInAppOptOut extends SMEvent
{
    static final long serialVersionUID = 1;

    public SMEventInAppOptOut()
    {
        super(null, null);
        this.Action = SMEventActionEnum.InAppOptOut;
    }
}
