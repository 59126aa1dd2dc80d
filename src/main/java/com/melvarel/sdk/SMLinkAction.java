/*
 * Defines the kinds of link action, each tied to a fixed integer id. Gson reads a value from JSON
 * either as its numeric string or by name, and fromInteger turns a raw id back into its constant.
 */
package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

public enum SMLinkAction
{
	@SerializedName(value = "0", alternate = {"simple"})
	simple(0),
	@SerializedName(value = "1", alternate = {"phone"})
	phone(1),
	@SerializedName(value = "2", alternate = {"sms"})
	sms(2),
	@SerializedName(value = "3", alternate = {"mail"})
	mail(3),
	@SerializedName(value = "4", alternate = {"url"})
	url(4),
	/**
	 * Gson writes the numeric string "5". When reading, it also accepts the camel-case and
	 * all-lowercase spellings.
	 */
	@SerializedName(value = "5", alternate = {"externalApp", "externalapp"})
	externalApp(5),
	@SerializedName(value = "6", alternate = {"rateApp", "rateapp"})
	rateApp(6),
	@SerializedName(value = "7", alternate = {"broadcastEvent", "broadcastevent"})
	broadcastEvent(7),
	@SerializedName(value = "11", alternate = {"passbook"})
	passbook(11),
	@SerializedName(value = "13", alternate = {"deepLink", "deeplink"})
	deeplink(13);

	private final int id;
	SMLinkAction(int id) {
		this.id = id;
	}
	public int getValue() {
		return id;
	}

    /**
     * The ids have gaps, so 8, 9, 10, 12 and any other unlisted number return null, and callers
     * must check for it. For example, fromInteger(13) gives deeplink.
     */
    public static SMLinkAction fromInteger(int x) {
        switch(x) {
            case 0:
                return simple;
            case 1:
                return phone;
            case 2:
                return sms;
            case 3:
                return mail;
            case 4:
                return url;
            case 5:
                return externalApp;
            case 6:
                return rateApp;
			case 7:
                return broadcastEvent;
			case 11:
                return passbook;
			case 13:
                return deeplink;
        }
        return null;
    }
};
