/*
 * Click on a message button, recording the button id, label and button data on top of the message
 * event, with Action set to ClickButton. Serialization appends this class's version and the three
 * button fields after those written by SMEventAction, and readExternal reads them back in the same
 * order.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventButtonClick extends SMEventAction
{

	static final long serialVersionUID = 1;
    /**
     * Written after the parent fields; readExternal reads it back but does not branch on it.
     */
    double smVersion = 1.3;
	public String BtnID;
	public String BtnLabel;
	public Hashtable<String, String> BtnData;

	public SMEventButtonClick()
	{
		// No-argument constructor used when deserializing.
		super();
	}

	public SMEventButtonClick(String btnId, String btnLabel,
                              String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data,
                              Hashtable<String, String> btnData)
	{
		super(pushId, type, data);
		// Replaces the UserCustomEvent default left by the parent constructors; subclasses replace
		// it again after calling this constructor.
		this.Action = SMEventActionEnum.ClickButton;
		this.BtnID = btnId;
		this.BtnLabel = btnLabel;
		this.BtnData = btnData;
	}

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventButtonClick that = (SMEventButtonClick) o;

        // Button fields are compared null-safely, after the parent's checks have passed.
        if (BtnID != null ? !BtnID.equals(that.BtnID) : that.BtnID != null) return false;
        if (BtnLabel != null ? !BtnLabel.equals(that.BtnLabel) : that.BtnLabel != null) return false;
        return BtnData != null ? BtnData.equals(that.BtnData) : that.BtnData == null;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (BtnID != null ? BtnID.hashCode() : 0);
        result = 31 * result + (BtnLabel != null ? BtnLabel.hashCode() : 0);
        result = 31 * result + (BtnData != null ? BtnData.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException, ClassNotFoundException
    {
        super.readExternal(serializedObject);
        double serializedVersion = (Double) serializedObject.readObject();
        this.BtnID = (String) serializedObject.readObject();
        this.BtnLabel = (String) serializedObject.readObject();
        this.BtnData = (Hashtable<String, String>) serializedObject.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput toSerialize) throws IOException
    {
        super.writeExternal(toSerialize);
        toSerialize.writeObject(smVersion);
        toSerialize.writeObject(this.BtnID);
        toSerialize.writeObject(this.BtnLabel);
        toSerialize.writeObject(this.BtnData);
    }

}
