package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class represent the Map Marker used by a section Map message.
 */

public class SMMapMarker implements Externalizable {
    static final long serialVersionUID = 4L;
    double smVersion = 3.4;

    /**
     * Gson maps the short JSON keys desc, lat and lng to these fields; title uses its own field
     * name.
     */
    @SerializedName("desc")
    String description;

    @SerializedName("lat")
    double latitude;

    @SerializedName("lng")
    double longitude;

    String title;

    /**
     * Reads in the same order writeExternal writes: version, longitude, latitude, description,
     * title. Changing either order breaks streams that were already stored.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The serialized version is read but not needed for the current format
        double version = (Double) in.readObject();

        longitude = (Double) in.readObject();
        latitude = (Double) in.readObject();

        description = (String) in.readObject();
        title = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeObject boxes latitude and longitude to Double, matching the casts in readExternal.
        out.writeObject(smVersion);

        out.writeObject(longitude);
        out.writeObject(latitude);

        out.writeObject(description);
        out.writeObject(title);
    }

    /**
     * Get the geographic latitude marker
     *
     * @return double latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Get the geographic longitude of the marker
     *
     * @return Longitude of the marker.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Get the description if any from the section Map of the message
     *
     * @return Description of the map marker.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the title if any from the section Map of the message
     *
     * @return Title of the map marker.
     */
    public String getTitle() {
        return title;
    }
}
