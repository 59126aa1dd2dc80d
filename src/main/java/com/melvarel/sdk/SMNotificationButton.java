/*
 * Holds one notification action button and serializes it through Externalizable. writeExternal
 * writes a version number and then six fields in a fixed order, and readExternal reads them back
 * in exactly that order, so the two methods must always change together. Getters expose the id,
 * action, label and value.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMNotificationButton implements Externalizable {

    /**
     * Externalizable writes only what writeExternal puts out, so the field order there must stay
     * in step with readExternal.
     */
    static final long serialVersionUID = 2;

    double smVersion = 3.4;
    public String label = "", id = "";
    public int type = 0;
    public int action =0;
    public String value = "";
    public Hashtable<String, String> data;

    /**
     * Externalizable needs a public no-argument constructor; readExternal then fills the fields.
     */
    public SMNotificationButton() { }

    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // The serialized version is read but not kept
        ((Double) in.readObject()).doubleValue();
        label = (String)in.readObject();
        id = (String)in.readObject();
        // The int was written boxed as an Integer, and this cast unboxes it.
        type = (int) in.readObject();
        action = (int) in.readObject();
        value = (String) in.readObject();
        // data may be null; writeObject stores the null and it reads back as null.
        data = (Hashtable<String, String>)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {

        out.writeObject(smVersion);
        out.writeObject(label);
        out.writeObject(id);
        out.writeObject(type);
        out.writeObject(action);
        out.writeObject(value);
        out.writeObject(data);
    }

    public String getId() { return id;  }
    public int getAction() { return action; }
    public String getLabel() { return label; }
    public String getValue() { return value; }
}
