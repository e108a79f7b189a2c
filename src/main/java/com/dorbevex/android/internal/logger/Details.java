/*
 * Wraps a JSON object as the payload attached to a log entry, built through the create factories
 * from a map, a JSON object, a single bare value or nothing. A bare value is stored under the
 * empty-string key, and isAString, toSend and toString treat that single-key shape as a plain
 * value rather than an object. isValid checks the payload against a 65535 limit measured by
 * charactersLength and against a fixed set of accepted leaf value types. The payload moves as its
 * JSON text through serialize/unserialize and through Parcel writing and reading, and equality and
 * hashing are decided on that text.
 */
package com.dorbevex.android.internal.logger;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Details implements Parcelable {

	private static final Ln logger = new Ln(Details.class);

	private final JSONObject details;
	/**
	 * Upper bound on charactersLength enforced by isValid; a payload above it is rejected even
	 * when every value type passes.
	 */
	static final int MAXIMUM_SIZE_DETAILS_CHARACTERS = 65535;

	private Details(JSONObject details) {
		this.details = details;
	}

	/**
	 * Parses the JSON text written by writeToParcel; text that fails to parse yields an empty
	 * payload instead of an exception.
	 */
	public Details(Parcel p) {
		JSONObject o;
		try {
			o = new JSONObject(p.readString());
		} catch (JSONException e) {
			o = new JSONObject();
		}
		this.details = o;
	}

	public static Details create(JSONObject json) {
		return new Details(json);
	}

	/**
	 * If the map conversion throws NullPointerException, the error is logged and the empty object
	 * created just above is wrapped instead.
	 */
	public static Details create(Map<String, ?> dictionary) {
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(dictionary);
		}
		catch (NullPointerException e ){
			logger.e(e.getLocalizedMessage());
		}
		return new Details(json);
	}

	/**
	 * @param string the string to wrap.
	 * @return a new {@link Details} holding the string as its single value, stored under an empty-string key.
	 */
	public static Details create(String string) {
		JSONObject stringJson = new JSONObject();
		try {
			stringJson.put("", string);
		} catch (JSONException ex) {
			logger.d(ex.getLocalizedMessage());
		}
		return new Details(stringJson);
	}

	/**
	 * Works like the String overload by storing the value under the empty-string key; if put
	 * rejects the value, the error is logged and the payload stays empty.
	 */
	public static Details create(Object object) {
		JSONObject objectJson = new JSONObject();
		try {
			objectJson.put("", object);
		} catch (JSONException ex) {
			logger.e("Type invalid : " + object.toString() + "\n Exception thrown : " + ex.getLocalizedMessage());
		}
		return new Details(objectJson);
	}


	public static Details create() {
		return new Details(new JSONObject());
	}

	public JSONObject getDetails() {
		return details;
	}

	boolean isValid() {
		boolean isDetailsCorrectlyTyped = true;

		boolean isSizeOk = true;

		if(charactersLength() > MAXIMUM_SIZE_DETAILS_CHARACTERS){
			logger.e("Maximum size limit exceeded. NorleNor SDK limit is 65535 of characters");
			isSizeOk = false;
		}

		// Stops at the first value of an unaccepted type, so at most one such value is logged; for
		// example, a JSONArray or JSONObject.NULL value fails isTypeValid.
		for(Iterator<String> iter = this.details.keys(); iter.hasNext();){
			String key = iter.next();
			Object value;
			try {
				value = this.details.get(key);
				if(!isTypeValid(value)) {
					logger.e("The value : " + value + " associated to the following key " + key + " is not correctly typed\n NorleNor SDK only accepts those types : ");
					isDetailsCorrectlyTyped = false;
					break;
				}
			} catch (JSONException te) {
			}
		}

		return isDetailsCorrectlyTyped && isSizeOk;
	}

	private boolean isTypeValid(Object value) {
		return value instanceof Boolean ||
				value instanceof Double ||
				value instanceof Float ||
				value instanceof Integer ||
				value instanceof Date ||
				value instanceof String ||
				value instanceof Long ||
				value instanceof JSONObject;
	}

	public int charactersLength(){
		return countCharactersLength(this.details);
	}

	/**
	 * Keys add their length in chars, while leaf values add the byte length of String.valueOf in
	 * the default charset; objects and arrays add nothing themselves. Example: {"ab":[12,true]}
	 * gives 2 + 2 + 4 = 8.
	 */
	private int countCharactersLength(Object jsonNode){
		int characters = 0;
		if(jsonNode!=null) {
			if(jsonNode instanceof JSONObject){
				JSONObject jsonNodeObject = (JSONObject) jsonNode;
				for(Iterator<String> iter = jsonNodeObject.keys(); iter.hasNext();){
					String key = iter.next();
					try {
						characters += key.length() + countCharactersLength(jsonNodeObject.get(key));
					} catch (JSONException e) {
					}
				}
			} else if (jsonNode instanceof JSONArray){
				JSONArray jsonNodeArray = (JSONArray) jsonNode;
				for (int i = 0, l = jsonNodeArray.length(); i < l; i++) {
					try {
						characters += countCharactersLength(jsonNodeArray.get(i));
					} catch (JSONException e) {
					}
				}
			} else {
				characters += String.valueOf(jsonNode).getBytes().length;
			}
		}
		return characters;
	}


	public String serialize() {
		return this.details.toString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Details && serialize().equals(((Details) other).serialize());
	}

	@Override
	public int hashCode() {
		return serialize().hashCode();
	}

	/**
	 * An empty object yields null, a single empty-string key yields its bare value, and any other
	 * payload returns the object itself.
	 */
	public Object toSend() throws JSONException {
		if(!"{}".equals(this.details.toString())) {
			if (isAString()) {
				return this.details.get("");
			} else {
				return this.details;
			}
		} else {
			return null;
		}
	}

	/**
	 * True only when there is exactly one key and that key is the empty string, the shape produced
	 * by create(String) and create(Object).
	 */
	boolean isAString() {
		if (this.details.length() == 1) {
			Iterator<String> keys = this.details.keys();
			return keys.next().isEmpty();
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		if(this.isAString()) {
			return details.optString("");
		}
		else {
			return this.details.toString();
		}
	}

	static Details unserialize(String desc) {
		JSONObject desc_json = null;
		try {
			desc_json = new JSONObject(desc);
		} catch (JSONException e) {
			logger.w("Problem with unserializing the Details string : " + desc);
		}

		return new Details(desc_json);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// Details(Parcel) parses back the text written here.
		dest.writeString(this.details.toString());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Details createFromParcel(Parcel p) {
			return new Details(p);
		}

		@Override
		public Details[] newArray(int size) {
			return new Details[size];
		}
	};
}
