/*
 * Holds an in-app message built from a JSON payload whose fields sit under an "sm" object, and
 * serializes it by hand through Externalizable. init copies each present, non-null field, parsing
 * data, btn and map-type bodies again with Gson; the first failure is logged and leaves the
 * remaining fields at their defaults. writeExternal writes the version number first and
 * readExternal reads in the same order, reading markers, creation and expiration only when the
 * stored version is at least 3.4.
 */
package com.melvarel.sdk;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

class InternalInAppMessage extends BaseMessage implements Externalizable {
    final static long serialVersionUID = 1l;

    // written first so that readExternal can tell which fields the serialized data contains
    double smVersion = 3.4;
    SMNotificationButton[] buttons = null;
    SMMessageType type;
    long receptionDate = 0;
    SMMapMarker[] markers = null;
    long creation = 0;
    long expiration = 0;

    /**
     * Externalizable needs a public no-argument constructor to rebuild the object before
     * readExternal.
     */
    public InternalInAppMessage(){}

    InternalInAppMessage(String data) {
        this.init(data);
        // Set after init, so the logical type is in place even when parsing failed.
        this.logicalType = BaseMessage.LogicalType.inAppMessage;
    }

    private void init(String data) {
        Gson gs = new Gson();
        try {
            // getJSONObject throws when "sm" is missing, so init then sets no field.
            JSONObject payload = new JSONObject(data);
            JSONObject jsonSM = payload.getJSONObject("sm");
            if(!jsonSM.isNull("title")) {
                this.title = jsonSM.getString("title");
            }

            if(!jsonSM.isNull("body")) {
                this.body = jsonSM.getString("body");
                // type 4: the body holds the map markers
                if(!this.body.isEmpty() && !jsonSM.isNull("type") && jsonSM.getInt("type") == SMMessageType.Map.getValue()) {
                    this.markers = gs.fromJson(body, SMMapMarker[].class);
                    this.body = "";
                }
            }

            if(!jsonSM.isNull("id")) {
                this.id = jsonSM.getString("id");
            }

            if(!jsonSM.isNull("type")) {
                this.type = SMMessageType.fromInteger(jsonSM.getInt("type"));
            }

            // data and btn hold JSON text inside a string, so they are parsed a second time; empty
            // strings are skipped.
            if(!jsonSM.isNull("data")) {
                String smData = jsonSM.getString("data");
                if(!TextUtils.isEmpty(smData)) {
                    // A TypeToken is needed to give Gson the generic Hashtable type.
                    Type dataType = new TypeToken<Hashtable<String, String>>() {}.getType();
                    this.data = gs.fromJson(smData, dataType);
                }
            }

            if(!jsonSM.isNull("btn")) {
                String smButtons = jsonSM.getString("btn");
                if(!TextUtils.isEmpty(smButtons)) {
                    this.buttons = gs.fromJson(smButtons, SMNotificationButton[].class);
                }
            }

            if(!jsonSM.isNull("creation")) {
                this.creation = jsonSM.getLong("creation");
            }

            if(!jsonSM.isNull("expiration")) {
                this.expiration = jsonSM.getLong("expiration");
            }
        }
        catch(Exception ex) {
            SMLog.e("SM_SDK", ex.getMessage(), ex);
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // The version is read first because it decides which fields follow; the casts unbox
        // because writeExternal wrote primitives as boxed objects.
        double serializedVersion = (Double)objectInput.readObject();
        this.title = (String)objectInput.readObject();
        this.body = (String)objectInput.readObject();
        this.id = (String)objectInput.readObject();
        this.type = (SMMessageType)objectInput.readObject();
        this.receptionDate = (long)objectInput.readObject();
        this.buttons = (SMNotificationButton[])objectInput.readObject();
        this.data = (Hashtable<String, String>)objectInput.readObject();
        this.logicalType = (BaseMessage.LogicalType)objectInput.readObject();
        // Data written below 3.4 ends after logicalType, so markers, creation and expiration keep
        // null, 0 and 0.
        if (serializedVersion >= 3.4) {
            this.markers = (SMMapMarker[])objectInput.readObject();
            this.creation = (long)objectInput.readObject();
            this.expiration = (long)objectInput.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // Order must match readExternal exactly; fields appended at the end stay readable from
        // older data through the version check there.
        objectOutput.writeObject(this.smVersion);
        objectOutput.writeObject(this.title);
        objectOutput.writeObject(this.body);
        objectOutput.writeObject(this.id);
        objectOutput.writeObject(this.type);
        objectOutput.writeObject(this.receptionDate);
        objectOutput.writeObject(this.buttons);
        objectOutput.writeObject(this.data);
        objectOutput.writeObject(this.logicalType);
        objectOutput.writeObject(this.markers);
        objectOutput.writeObject(this.creation);
        objectOutput.writeObject(this.expiration);
    }
}
