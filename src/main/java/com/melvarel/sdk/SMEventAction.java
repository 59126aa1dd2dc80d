/*
 * Event tied to a message, adding the message id and its logical type to the base event. Its
 * serialized form is the base fields, then this class's own version, the id and the type, and
 * readExternal must consume them in that order.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventAction extends SMEvent
{

	static final long serialVersionUID = 1;
    /**
     * Written after the base fields; hides the base class version field.
     */
    double smVersion = 1.4;
	public String PushID;
	/**
	 * Defaults to push, which is the value kept when the no-argument constructor is used.
	 */
	BaseMessage.LogicalType MessageType = BaseMessage.LogicalType.push;

	public SMEventAction()
	{

	}

	public SMEventAction(String pushId, BaseMessage.LogicalType type,
                         Hashtable<String, String> data)
	{
		super(data, null);
		this.PushID = pushId;
		this.MessageType = type;
	}

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventAction that = (SMEventAction) o;

        if (MessageType != that.MessageType) return false;
        // Requires a non-null PushID on this instance; hashCode has the same requirement.
        return PushID.equals(that.PushID);

    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + PushID.hashCode();
        result = 31 * result + MessageType.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException, ClassNotFoundException
    {
        super.readExternal(serializedObject);
        double serializedVersion = (Double) serializedObject.readObject();
        this.PushID = (String) serializedObject.readObject();
        // From 1.4 onward the type itself is stored; older streams hold a Boolean flag instead,
        // where true means inAppMessage and false means push.
        if ( serializedVersion >= 1.4 )
        {
            this.MessageType = (BaseMessage.LogicalType) serializedObject.readObject();

        }
        else
        {
            Boolean isIAM = (Boolean) serializedObject.readObject();
            if ( isIAM )
                this.MessageType = BaseMessage.LogicalType.inAppMessage;
            else
                this.MessageType = BaseMessage.LogicalType.push;
        }
    }

    @Override
    public void writeExternal(ObjectOutput toSerialize) throws IOException
    {
        super.writeExternal(toSerialize);
        toSerialize.writeObject(smVersion);
        toSerialize.writeObject(this.PushID);
        toSerialize.writeObject(this.MessageType);
    }

}
