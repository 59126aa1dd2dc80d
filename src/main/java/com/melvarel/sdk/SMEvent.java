/*
 * Base SDK event carrying a timestamp, an action type, string data and an optional callback,
 * serialized by hand through Externalizable. writeExternal emits the version, action, data, time
 * and try count in that order, and readExternal reads them back in the same order. Subclasses
 * append their own fields after calling super, so this order is part of the stored format. Any
 * event read back from a stream is marked Failed, while new events start as Sending.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMEvent implements Externalizable
{
    static final long serialVersionUID = 1;

    /**
     * Written first so readExternal can tell which fields follow; subclass smVersion fields hide
     * this one, and this class's writeExternal writes 2.11.
     */
    double smVersion = 2.11;
    long getCurrentTimeInMillis ()
    {
        return System.currentTimeMillis();
    }
    long Time;
    SMEventActionEnum Action = SMEventActionEnum.UserCustomEvent;
    public Hashtable<String, String> Data;
    public SMCallback Callback;
    /**
     * Starts at 1 and is restored only from streams of version 1.43 or later.
     */
    int tryCount =1;

    public SMEvent()
    {
        // Externalizable needs this public no-argument constructor; readExternal overwrites the
        // timestamp when deserializing.
        Time = getCurrentTimeInMillis();
    }

    public SMEvent(Hashtable<String, String> data, SMCallback callback)
    {
        Data = data;
        Callback = callback;
        Time = getCurrentTimeInMillis();
    }

    protected SMEventActionEnum getAction()
    {
        return Action;
    }

    enum Status
    {
        Failed,
        Sending;
    }

    Status status = Status.Sending;

    protected Status getStatus()
    {
        return status;
    }

    protected void setStatus(Status status)
    {
        this.status = status;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMEvent smEvent = (SMEvent) o;

        // Equality and hashCode use Time, Action and Data only; Callback, tryCount and status are
        // ignored.
        if (Time != smEvent.Time) return false;
        if (Action != smEvent.Action) return false;
        return Data != null ? Data.equals(smEvent.Data) : smEvent.Data == null;

    }

    @Override
    public int hashCode()
    {
        int result = (int) (Time ^ (Time >>> 32));
        result = 31 * result + Action.hashCode();
        result = 31 * result + (Data != null ? Data.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException, ClassNotFoundException
    {
        double serializedVersion = (Double) serializedObject.readObject();

        this.Action = (SMEventActionEnum) serializedObject.readObject();
        this.Data = (Hashtable<String, String>) serializedObject.readObject();
        this.Time = (long) serializedObject.readObject();
        // Streams older than 1.43 lack the try count, which then keeps its default of 1.
        if (serializedVersion >= 1.43)
        {
            this.tryCount = (int) serializedObject.readObject();
        }
        //If we are de serializing, we have a failed event
        this.status = Status.Failed;
    }

    @Override
    public void writeExternal(ObjectOutput toSerialize) throws IOException
    {
        toSerialize.writeObject(smVersion);
        toSerialize.writeObject(this.Action);
        toSerialize.writeObject(this.Data);
        toSerialize.writeObject(this.Time);
        toSerialize.writeObject(tryCount);
    }
}
