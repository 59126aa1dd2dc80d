package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * In-app message built from the "sm" JSON object or restored through Externalizable. Equality and
 * hashing use only the id.
 */
public class SMInAppContent extends BaseMessage implements Externalizable {

    /**
     * *************************************************************************************************
     * STATIC											                                                 *
     * *************************************************************************************************
     * The constant for the serialization
     */
    static final long serialVersionUID = 1L;
    /**
     * *************************************************************************************************
     * PRIVATE   									                          						 *
     * *************************************************************************************************
     * The serialization version
     */
    private double smVersion = 3.4;
    /**
     * The In-App content type
     */
    SMContentType type;
    /**
     * The content category
     */
    String category = "";
    /**
     * The content display mode
     */
    DisplayMode displayMode;
    /**
     * The list of additional buttons to display
     */
    SMLink[] links = null;
    /**
     * The creation date
     */
    long creation;
    /**
     * The expiration date
     */
    long expiration;
    /**
     * Tells if the content has been seen or not
     */
    boolean seen = false;
    /**
     * Tells if the content has been first seen in the current session
     */
    boolean firstSeenInCurrentSession = false;
    /**
     * Tells if the image content has to be downloaded or not
     */
    boolean toBeDownloaded = false;
    /**
     * The image content
     */
    transient Bitmap image = null;

    /**
     * Returns a new helper on every call; nothing is cached.
     */
    BitmapHelper getBitmapHelper() {
        return new BitmapHelper();
    }

    /**
     * Default constructor needed to build object during deserialization
     */
    public SMInAppContent() {

    }

    /**
     * Constructor
     *
     * @param jSon The json representation of the message
     */
    public SMInAppContent(String jSon) {
        // Get the SM type from json
        Gson gs = new Gson();
        // Any parse error is logged, leaving the object partly filled. Fields read before the
        // failure stay set.
        try {
            JSONObject inAppContent = new JSONObject(jSon);
            // Without an "sm" object nothing is assigned, including id and logicalType.
            if (!inAppContent.isNull("sm")) {
                JSONObject sm = inAppContent.getJSONObject("sm");
                // Get the title
                if (!sm.isNull("title"))
                    this.title = sm.getString("title");
                // Get the body
                if (!sm.isNull("body"))
                    body = sm.getString("body");
                // Get the id
                if (!sm.isNull("id"))
                    this.id = sm.getString("id");
                // Get the type
                if (!sm.isNull("type"))
                    this.type = SMContentType.fromInteger(sm.getInt("type"));
                // Get the category
                if (!sm.isNull("category"))
                    this.category = sm.getString("category");
                // Get the creation date
                if (!sm.isNull("creation"))
                    this.creation = sm.getLong("creation");
                // Get the expiration date
                if (!sm.isNull("expiration"))
                    this.expiration = sm.getLong("expiration");
                // Get the display mode
                if (!sm.isNull("display-mode"))
                    switch (sm.getInt("display-mode")) {
                        // 0 means OnlyOnce, and every other value, including unknown ones, maps to
                        // UntilReplaced. An absent key leaves displayMode null.
                        case 0:
                            this.displayMode = DisplayMode.OnlyOnce;
                            break;
                        default:
                            this.displayMode = DisplayMode.UntilReplaced;
                    }

                if (!sm.isNull("data")) {
                    String data = sm.getString("data");
                    // "data" and "lnks" hold JSON text stored as strings and parsed again with
                    // Gson. Empty strings leave data unchanged and links null.
                    if (!TextUtils.isEmpty(data)) {
                        // Read the datas into specific objects
                        this.data = gs.fromJson(data, new TypeToken<Hashtable<String, String>>() {
                        }.getType());
                    }
                }
                if (!sm.isNull("lnks")) {
                    String buttons = sm.getString("lnks");
                    if (!TextUtils.isEmpty(buttons)) {
                        // Read the JSON to instantiate button objects
                        this.links = gs.fromJson(buttons, SMLink[].class);
                    }
                }
                if (!sm.isNull("download")) {
                    // Only the value 1 enables download; any other number means false.
                    this.toBeDownloaded = sm.getInt("download") == 1;
                }
                logicalType = LogicalType.inAppContent;
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    /**
     * Method to compare objects
     *
     * @param other the object to compare with
     * @return true if the content are equals
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        SMInAppContent that = (SMInAppContent) other;

        // id must be non-null for equals and hashCode. Other fields are ignored, so an updated
        // message with the same id compares equal.
        return id.equals(that.id);
    }

    /**
     * Method to compute a hash code
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Function call while deserializing object
     *
     * @param serializedObject the readed object
     */
    @Override
    public void readExternal(ObjectInput serializedObject) throws IOException,
            ClassNotFoundException {
        // Read order mirrors writeExternal field for field. creation and expiration are boxed
        // Longs here, so they must stay written with writeObject, not writeLong.
        double serializedVersion = (Double) serializedObject.readObject();

        title = (String) serializedObject.readObject();
        body = (String) serializedObject.readObject();
        id = (String) serializedObject.readObject();
        type = (SMContentType) serializedObject.readObject();
        category = (String) serializedObject.readObject();
        creation = (Long) serializedObject.readObject();
        expiration = (Long) serializedObject.readObject();
        logicalType = (LogicalType) serializedObject.readObject();
        displayMode = (DisplayMode) serializedObject.readObject();
        seen = (Boolean) serializedObject.readObject();
        data = (Hashtable<String, String>) serializedObject.readObject();
        links = (SMLink[]) serializedObject.readObject();
        // Streams older than 1.5 end after links, so toBeDownloaded and image keep their defaults.
        if (serializedVersion >= 1.5) {
            toBeDownloaded = (Boolean) serializedObject.readObject();
            // writeExternal always writes the image's byte array, null without an image.
            image = getBitmapHelper().getBitmapFromByteArray((byte[]) serializedObject.readObject());
        }
    }

    /**
     * Function call while serializing object
     *
     * @param serializedObject the object to save
     */
    @Override
    public void writeExternal(ObjectOutput serializedObject) throws IOException {
        // The current version goes first so the reader can decide which trailing fields follow.
        serializedObject.writeObject(smVersion);

        serializedObject.writeObject(title);
        serializedObject.writeObject(body);
        serializedObject.writeObject(id);
        serializedObject.writeObject(type);
        serializedObject.writeObject(category);
        serializedObject.writeObject(creation);
        serializedObject.writeObject(expiration);
        serializedObject.writeObject(logicalType);
        serializedObject.writeObject(displayMode);
        serializedObject.writeObject(seen);
        serializedObject.writeObject(data);
        serializedObject.writeObject(links);

        serializedObject.writeObject(toBeDownloaded);
        // image is transient, so the bitmap travels as the byte array BitmapHelper produces, as
        // the last item in the stream.
        serializedObject.writeObject(getBitmapHelper().getByteArrayFromBitmap(image));
    }

    /**
     * Get the in-app ID
     *
     * @return the ID
     */
    public String getId() {
        return id;
    }

    /**
     * Get the in-app title
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the in-app body
     *
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * Get the in-app button list
     *
     * @return the button list
     */
    public SMLink[] getLinks() {
        return links;
    }

    /**
     * Get the in-app type
     *
     * @return the type
     */
    public SMContentType getType() {
        return this.type;
    }

    /**
     * Get the in-app category
     *
     * @return the category
     */
    public String getCategory() {
        return this.category;
    }

    /**
     * Get the in-app display mode
     *
     * @return the display mode
     */
    public DisplayMode getDisplayMode() {
        return this.displayMode;
    }

    /**
     * Get the creation date of the message as a long
     *
     * @return the creation date
     */
    public long getCreationDate() {
        return this.creation;
    }

    /**
     * Get the expiration date of the message as a long
     *
     * @return the expiration date
     */
    public long getExpirationDate() {
        return this.expiration;
    }

    /**
     * Get if the in-app had been displayed or not
     *
     * @return tell if the in-app had been displayed or not
     */
    public boolean hasBeenSeen() {
        return this.seen;
    }

    /**
     * Get if the in-app had been first seen in the current session.
     *
     * @return tell if the in-app had been first seen in the current session or not.
     */
    public boolean hasBeenFirstSeenInCurrentSession() {
        // Not serialized, so after readExternal it stays false until set again.
        return firstSeenInCurrentSession;
    }

    /**
     * Get the image of the in-app
     *
     * @return the image associated to the in-app
     */
    @Nullable
    public Bitmap getImage() {
        return image;
    }

    /**
     * Display mode
     */
    public enum DisplayMode {
        /**
         * The content will be displayed only one time
         */
        OnlyOnce,
        /**
         * The content will be displayed until the next content is received
         */
        UntilReplaced
    }
}
