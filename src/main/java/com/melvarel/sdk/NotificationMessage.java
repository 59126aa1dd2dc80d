/*
 * Holds a push or in-app message built from a push Bundle or a WorkManager Data object, and
 * converts between those two carriers. Both constructors splice the six payload keys into one JSON
 * text that init parses. init reads "aps" for the system notification fields, the top-level
 * button, media, main action and display type entries, and "sm" for the in-app title, body, type,
 * data and buttons; each title and body falls back to the other side when it is missing. If
 * "sm.encrypt.token" is present, the text fields are decrypted with the SDK key or replaced by
 * placeholders. writeExternal and readExternal store the fields in one fixed order behind a
 * leading version number.
 */
package com.melvarel.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.Data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

class NotificationMessage extends InternalInAppMessage implements Externalizable{

	/**
	 * fromInteger returns null for any other id, so a pushType of 2 leaves displayType null.
	 */
	enum DisplayType{

		Hidden(-1),
		NotificationOnly(0),
		ShowDialog(1);

		private final int id;
		DisplayType(int id) { this.id = id; }
		public int getValue() { return id; }

		public static DisplayType fromInteger(int x) {
			switch(x) {
				case -1:
					return Hidden;
				case 0:
					return NotificationOnly;
				case 1:
					return ShowDialog;

				default :
					return null;
			}
		}
	}

	boolean needsDecryption = false;
	/**
	 * Written first by writeExternal; readExternal checks it against 1.4, 1.5 and 3.4 to know
	 * which fields follow, so any change to the stored layout needs a higher value and a matching
	 * branch.
	 */
	double smVersion = 3.4;
	String notificationTitle = "";
	String notificationBody = "";
	int badge = 0;
	String sound = "";
	String mediaUrl = "";
	String mediaType = "";
	SMNotificationButton[] notificationButtons;
	SMNotificationButton mainAction;
	DisplayType displayType;
	static final long serialVersionUID = 1L;


	public NotificationMessage(){}

	NotificationMessage(String body){

		init(body);
	}

	NotificationMessage(Bundle bundle){
		// Values are pasted in as raw JSON, so each one must already be a JSON fragment; a missing
		// key becomes the literal null, which init's isNull checks treat as absent, while a
		// missing aps or sm makes init throw and log, leaving the defaults.
		init("{ \"aps\" : " + bundle.getString("aps") + ", \"pushType\" : " + bundle.getString("pushType") + ", \"btn\" : " + bundle.get("btn") + ", \"pushMedia\" : " + bundle.get("pushMedia") + ", \"mainAction\" : " + bundle.get("mainAction") + ", \"sm\" : " + bundle.getString("sm") + " }");
		logicalType = LogicalType.push;
	}

	NotificationMessage(Data data){
		init("{ \"aps\" : " + data.getString("aps") + ", \"pushType\" : " + data.getString("pushType") + ", \"btn\" : " + data.getString("btn") + ", \"pushMedia\" : " + data.getString("pushMedia") + ", \"mainAction\" : " + data.getString("mainAction") + ", \"sm\" : " + data.getString("sm") + " }");
		logicalType = LogicalType.push;
	}

	/**
	 * Copies the same six keys the constructors read; a key missing from the source is stored as
	 * null.
	 */
	static Bundle transformIntoBundle(Data data){

		Bundle bundle = new Bundle();

		bundle.putString("aps", data.getString("aps"));
		bundle.putString("pushType", data.getString("pushType"));
		bundle.putString("pushMedia", data.getString("pushMedia"));
		bundle.putString("btn", data.getString("btn"));
		bundle.putString("mainAction", data.getString("mainAction"));
		bundle.putString("sm", data.getString("sm"));

		return bundle;
	}

	static Data.Builder transformIntoDataBuilder(Bundle bundle){

		Data.Builder dataBuilder = new Data.Builder();

		dataBuilder.putString("aps", bundle.getString("aps"));
		dataBuilder.putString("pushType", bundle.getString("pushType"));
		dataBuilder.putString("pushMedia", bundle.getString("pushMedia"));
		dataBuilder.putString("btn", bundle.getString("btn"));
		dataBuilder.putString("mainAction", bundle.getString("mainAction"));
		dataBuilder.putString("sm", bundle.getString("sm"));

		return dataBuilder;
	}

	private void init(String json){

		Gson gs = new Gson();

		try {

			JSONObject data = new JSONObject(json);
			// aps, aps.alert and sm are required objects; if any is missing getJSONObject throws
			// before any field is set, and every field keeps its default.
			JSONObject aps = data.getJSONObject("aps");
			JSONObject alert = aps.getJSONObject("alert");
			JSONObject sm = data.getJSONObject("sm");

			if(!alert.isNull("title"))
				notificationTitle = alert.getString("title");

			if(!alert.isNull("body"))
				notificationBody = alert.getString("body");

			if(!aps.isNull("badge"))
				badge = aps.getInt("badge");

			if(!aps.isNull("sound"))
				sound = aps.getString("sound");

			if(!data.isNull("btn")){
				// toString gives JSON text whether btn arrived as an array or as a string holding
				// one, so Gson can parse either.
				String value = data.get("btn").toString();

				if(!TextUtils.isEmpty(value))
					notificationButtons = gs.fromJson(value, SMNotificationButton[].class);
			}

			if(!data.isNull("pushMedia")){
				JSONObject media = data.getJSONObject("pushMedia");

				// A media object without url or type throws here and ends parsing, leaving every
				// later field at its default.
				mediaUrl = media.getString("url");
				mediaType = media.getString("type");
			}

			if(!data.isNull("mainAction")){
				JSONObject mainActionJSON = data.getJSONObject("mainAction");

				int actionId = mainActionJSON.getInt("action");

				// An action of 0 means no main action, and mainAction stays null.
				if(actionId != 0) {
					mainAction = new SMNotificationButton();
					mainAction.action = actionId;
					mainAction.value = mainActionJSON.getString("value");
				}
			}

			if(!data.isNull("pushType")){
				int displayTypeId = data.getInt("pushType");

				displayType = DisplayType.fromInteger(displayTypeId);
			}

			if(!sm.isNull("id"))
				id = sm.getString("id");

			// The main action takes the message id, so this must come after id is read.
			if(mainAction != null)
				mainAction.id = id;

			// sm.title wins, else the alert title is used; the check below then fills an empty
			// alert title from the in-app one, e.g. alert "Sale" with no sm.title gives title
			// "Sale".
			if(!sm.isNull("title")){
				title = sm.getString("title");
			}
			else{
				if(notificationTitle != null && !notificationTitle.equals(""))
					title = notificationTitle;
			}

			if(!title.equals("") && notificationTitle != null){
				if(notificationTitle.equals(""))
					notificationTitle = title;
			}

			if(!sm.isNull("body")){
				body = sm.getString("body");

				// A map message carries a JSON array of markers in its body; it is parsed into
				// markers and the body is cleared. The raw int is compared because type itself is
				// only set further down.
				if(!body.isEmpty() && !sm.isNull("type") &&  sm.getInt("type") == SMMessageType.Map.getValue()) {
					markers = gs.fromJson(body, SMMapMarker[].class);
					body = "";
				}
			}
			else{
				if(notificationBody != null && !notificationBody.equals(""))
					body = notificationBody;
			}

			if(!sm.isNull("type"))
				type = SMMessageType.fromInteger(sm.getInt("type"));

			if(!sm.isNull("data")){
				String value = sm.get("data").toString();

				if(!TextUtils.isEmpty(value)) {
					// The anonymous TypeToken subclass keeps the generic type, so Gson builds a
					// Hashtable of strings.
					this.data = gs.fromJson(value, new TypeToken<Hashtable<String, String>>() {}.getType());
				}
			}

			if(!sm.isNull("btn")){
				String value = sm.get("btn").toString();

				if(!TextUtils.isEmpty(value))
					buttons = gs.fromJson(value, SMNotificationButton[].class);
			}

			if(!sm.isNull("encrypt")){
				JSONObject encrypt = sm.getJSONObject("encrypt");

				if(!encrypt.isNull("token")){
					// Decryption only runs with a non-empty key; one helper, set up with the
					// message's token, decrypts both title and body pairs, mainAction.value and
					// the labels and values of both button sets. Any failure switches to
					// placeholders.
					if(SMManager.SECURITY_DECRYPTION_KEY != null && !SMManager.SECURITY_DECRYPTION_KEY.isEmpty()) {
						try {
							CryptographyHelper cryptographyHelper = new CryptographyHelper();
							cryptographyHelper.aes256Init(SMManager.SECURITY_DECRYPTION_KEY, encrypt.getString("token"));

							notificationTitle = cryptographyHelper.aes256Decrypt(notificationTitle);
							notificationBody = cryptographyHelper.aes256Decrypt(notificationBody);

							if(mainAction != null)
								mainAction.value = cryptographyHelper.aes256Decrypt(mainAction.value);


							if(notificationButtons != null){
								for(SMNotificationButton button : notificationButtons) {
									button.label = cryptographyHelper.aes256Decrypt(button.label);
									button.value = cryptographyHelper.aes256Decrypt(button.value);
								}
							}

							title = cryptographyHelper.aes256Decrypt(title);

							if(body instanceof String)
								body = cryptographyHelper.aes256Decrypt(body.toString());

							if(buttons != null){
								for(SMNotificationButton button : buttons) {
									button.label = cryptographyHelper.aes256Decrypt(button.label);
									button.value = cryptographyHelper.aes256Decrypt(button.value);
								}
							}
						} catch (Exception e) {
							setFakeValue();
						}
					}
					else{
						// Records that a token was present but no key was configured; placeholders
						// are shown instead.
						needsDecryption = true;
						setFakeValue();
					}
				}
			}
		}
		catch(Exception e) {
			SMLog.e("SM_SDK", e.getMessage(), e);
		}
	}

	/**
	 * Replaces the visible text with "(Encrypted)": notificationButtons lose only their labels,
	 * buttons lose labels and values, and mainAction is left as it is.
	 */
	void setFakeValue(){
		notificationTitle = "(Encrypted)";
		notificationBody = "(Encrypted)";

		if(notificationButtons != null){
			for(SMNotificationButton button : notificationButtons) {
				button.label = "(Encrypted)";
			}
		}

		title = "(Encrypted)";

		if(body instanceof String)
			body = "(Encrypted)";

		if(buttons != null){
			for(SMNotificationButton button : buttons) {
				button.label = "(Encrypted)";
				button.value = "(Encrypted)";
			}
		}
	}

	/**
	 * Reads in the order writeExternal writes. Records older than 1.4 carry an isInApp flag after
	 * data, mapped to logicalType; from 1.4 logicalType follows badge; 1.5 adds media,
	 * notification buttons, main action and display type; 3.4 adds markers. For example, a 1.4
	 * record ends after logicalType and leaves the media fields at their defaults. On error,
	 * fields read so far are kept and the failure is logged.
	 */
	public void readExternal(ObjectInput in)  {

		try {
			double version = (Double)in.readObject();
			notificationTitle = (String)in.readObject();
			notificationBody = (String)in.readObject();
			title = (String)in.readObject();
			body = (String)in.readObject();
			id = (String)in.readObject();
			type = (SMMessageType)in.readObject();
			receptionDate = (Long)in.readObject();
			buttons = (SMNotificationButton[])in.readObject();
			data = (Hashtable<String, String>)in.readObject();

			if(version < 1.4){
				boolean isInApp = (Boolean) in.readObject();

				logicalType = isInApp ? LogicalType.inAppMessage : LogicalType.push;
			}

			sound = (String)in.readObject();
			badge = (Integer)in.readObject();

			if(version >= 1.4)
				logicalType = (LogicalType)in.readObject();

			if(version >= 1.5) {
				mediaUrl = (String) in.readObject();
				mediaType = (String) in.readObject();
				notificationButtons = (SMNotificationButton[]) in.readObject();
				mainAction = (SMNotificationButton)in.readObject();
				displayType = (DisplayType)in.readObject();
			}

			if(version >= 3.4) {
				markers = (SMMapMarker[])in.readObject();
			}
		}
		catch(Exception e){
			SMLog.e("SM_SDK", "NotificationMessage : error while deserializing", e);
		}
	}

	/**
	 * smVersion starts at 3.4 and readExternal never changes it, so every write uses the newest
	 * layout; the boxed Double and Integer match the casts used on reading.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(smVersion);
		out.writeObject(notificationTitle);
		out.writeObject(notificationBody);
		out.writeObject(title);
		out.writeObject(body);
		out.writeObject(id);
		out.writeObject(type);
		out.writeObject(receptionDate);
		out.writeObject(buttons);
		out.writeObject(data);
		out.writeObject(sound);
		out.writeObject(badge);
		out.writeObject(logicalType);
		out.writeObject(mediaUrl);
		out.writeObject(mediaType);
		out.writeObject(notificationButtons);
		out.writeObject(mainAction);
		out.writeObject(displayType);
		out.writeObject(markers);
	}
}
