package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserRegister extends SMEventUser {
    /**
     * *************************************************************************************************
     * STATIC											                                                 *
     * *************************************************************************************************
     * The constant for the serialization
     */
    static final long serialVersionUID = 1L;

    /**
     * Constructor should only be used for Serialization
     */
    public SMEventUserRegister() {
        // Passes an empty email and no data or callback. readExternal later replaces Email with
        // the stored value.
        super("", null, null);
        // Set the action
        Action = SMEventActionEnum.UserRegistration;
    }

    /**
     * Create the event
     *
     * @param email The email of the user
     * @param data  The data extra to be sent
     * @param cb    callback instance
     */
    public SMEventUserRegister(String email, Hashtable<String, String> data,
                               SMCallback cb) {
        // Action is set in every constructor here. The SMEventUser constructors shown do not set
        // it.
        super(email, data, cb);
        // Set the action
        Action = SMEventActionEnum.UserRegistration;
    }

    /**
     * Create the event without an email.
     *
     * @param data The data extra to be sent
     * @param cb   callback instance
     */
    public SMEventUserRegister(Hashtable<String, String> data, SMCallback cb) {
        // Without an email argument, the event carries an empty string rather than null.
        super("", data, cb);
        // Set the action
        Action = SMEventActionEnum.UserRegistration;
    }
}
