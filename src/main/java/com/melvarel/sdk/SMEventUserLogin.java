package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogin extends SMEventUser {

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
    public SMEventUserLogin() {
        // Passes an empty email and no data or callback. readExternal later overwrites Email from
        // the stream.
        super("", null, null);
        // Set the action
        Action = SMEventActionEnum.UserLogin;
    }

    /**
     * Create a login event
     *
     * @param email The email of the user
     * @param data  The data extra to be sent
     * @param cb    callback instance
     */
    public SMEventUserLogin(String email, Hashtable<String, String> data,
                            SMCallback cb) {
        // Action is set in every constructor here. The SMEventUser constructors shown do not set
        // it.
        super(email, data, cb);
        // Set the action
        Action = SMEventActionEnum.UserLogin;
    }

    /**
     * Create the event
     *
     * @param data The data extra to be sent
     * @param cb   callback instance
     */
    public SMEventUserLogin(Hashtable<String, String> data, SMCallback cb) {
        // Without an email argument, the event carries an empty string rather than null.
        super("", data, cb);
        // Set the action
        Action = SMEventActionEnum.UserLogin;
    }

}
