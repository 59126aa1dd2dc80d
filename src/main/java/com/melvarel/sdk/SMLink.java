package com.melvarel.sdk;

/**
 * To represent a web link included in the push notification. Theses link can open quickly link into a web page.
 */
public class SMLink extends SMNotificationButton {

    static final long serialVersionUID = 1L;
    /**
     * Transient, so default serialization leaves this field out of the stream.
     */
    transient double smVersion = 1.4;

    /**
     * Constructor
     */
    public SMLink() {
        super();
    }
}
