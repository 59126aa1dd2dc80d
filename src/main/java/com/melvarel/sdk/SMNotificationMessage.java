package com.melvarel.sdk;

import android.os.Bundle;

/**
 * Class representation of an in-app message.
 */

public class SMNotificationMessage extends NotificationMessage {
    /**
     * Separate from the parent's serial id. Changing it breaks reading instances stored with this
     * value.
     */
    static final long serialVersionUID = 1;

    public SMNotificationMessage() {
    }

    /**
     * Package-private: built by the SDK from a push bundle or a raw payload, never by app code.
     */
    SMNotificationMessage(Bundle bundle) {
        super(bundle);
    }

    SMNotificationMessage(String payload) {
        super(payload);
    }


    /**
     * Identifier of the notification.
     *
     * @return The identifier of the notification.
     */
    public String getId() {
        return id;
    }

    /**
     * Title of the notification.
     *
     * @return The title of the notification.
     */
    public String getNotificationTitle() {
        return notificationTitle;
    }

    /**
     * Body of the notification.
     *
     * @return The body of the notification.
     */
    public String getNotificationBody() {
        return notificationBody;
    }

    /**
     * Buttons of the notification.
     *
     * @return The buttons of the notification.
     */
    public SMNotificationButton[] getNotificationButtons() {
        return notificationButtons;
    }

    /**
     * Action of the notification.
     *
     * @return The action of the notification.
     */
    public SMNotificationButton getMainAction() {
        return mainAction;
    }

    /**
     * Media type of the notification.
     *
     * @return The media type of the notification.
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * Media URL of the notification.
     *
     * @return The media URL of the notification.
     */
    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * Title of the in-app message.
     *
     * @return The title of the in-app message.
     */
    public String getIAMTitle() {
        // May differ from getNotificationTitle, because the in-app title is a separate field.
        return title;
    }

    /**
     * Body of the in-app message.
     *
     * @return The body of the in-app message.
     */
    public String getIAMBody() {
        return body;
    }

    /**
     * Buttons of the in-app message.
     *
     * @return The buttons of the in-app message.
     */
    public SMNotificationButton[] getIAMButtons() {
        return buttons;
    }

    /**
     * Map markers of the in-app message.
     *
     * @return The map markers of the in-app message.
     */
    public SMMapMarker[] getIAMMarkers() {
        // Read by SMMapActivity, which shows a map with no markers when this is null.
        return markers;
    }

    /**
     * Type of the in-app message.
     *
     * @return The type of the in-app message.
     */
    public SMMessageType getIAMType() {
        // Decides which in-app screen is used, for example Map for SMMapActivity.
        return type;
    }

}
