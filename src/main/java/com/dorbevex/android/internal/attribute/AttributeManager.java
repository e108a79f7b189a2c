/*
 * Records user attributes as FAAttribute rows in the database for the current customer, each
 * tagged with an action (plain set, set add, set remove, set empty) and a value type. The customer
 * is the stored user ID, or the device ID when there is none. Public setters check their values
 * and then go through putAttribute, which checks the key, drops the write when analytics opt-in is
 * off, saves the row and notifies the request queue if one is set. Set additions and removals
 * first delete any pending opposite row for the same value. The SOR identifier is derived once,
 * from an MD5 hash of the platform and package name.
 */
package com.dorbevex.android.internal.attribute;

import android.content.Context;

import com.norlenor.NorleNor;
import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.ConvertType;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class AttributeManager {

	static final String CUSTOMER_ID_TYPE_DEVICE = "device_id";
	static final int MAXIMUM_KEY_LENGTH = 256;
	static final long MAXIMUM_NUMBER_ALLOWED_IN_SERVER = Long.MAX_VALUE;
	/**
	 * Compared against the trimmed length, so surrounding whitespace is not counted even though
	 * the stored value keeps it.
	 */
	static final int MAXIMUM_STRING_LENGTH = 256;

	public static final int MAX_SIZE_ACCEPTED = 450;

	private static final String SOR_SDK_ANDROID = "SOR-SDK_";
	private static final String USER_CITY = "city";
	private static final String USER_COUNTRY = "country";
	private static final String USER_DATE_OF_BIRTH = "date_of_birth";
	private static final String USER_EMAIL = "email";
	private static final String USER_FIRST_NAME = "first_name";
	private static final String USER_GENDER = "gender";
	private static final String USER_LAST_NAME = "last_name";
	private static final String USER_PROFILE_PICTURE_URL = "profile_picture_url";
	private static final String USER_REGION = "region";
	private static final String CUSTOMER_ID_TYPE_USER = "user_id";

	private static final Ln logger = new Ln(AttributeManager.class);

	private final Database database;
	private String sor;
	/**
	 * customerId and customerIdType change together in setUserId and unsetUserId; every attribute
	 * saved later carries both.
	 */
	private String customerId;
	private String customerIdType = CUSTOMER_ID_TYPE_USER;
	private final OptInAnalyticsState optInAnalyticsState;
	private RequestWorkerQueue mRequestWorkerQueue;

	public AttributeManager(final Context ctx, final Database db, final OptInAnalyticsState optInAnalyticsState) {
		database = db;
		// Gives the prefix followed by 32 lowercase hex digits when MD5 is available.
		sor = SOR_SDK_ANDROID + md5(NorleNor.getSDKPlatform() + ctx.getPackageName());
		customerId = Configuration.getUserId();
		// The customer counts as a device when no user ID is stored or when the stored one equals
		// the device ID, ignoring case.
		if (customerId == null || customerId.equalsIgnoreCase(Configuration.getDeviceId())) {
			customerIdType = CUSTOMER_ID_TYPE_DEVICE;
			customerId = Configuration.getDeviceId();
		}
		this.optInAnalyticsState = optInAnalyticsState;
	}

	// ------------------------------------------------------------------------
	//
	// SOR
	//
	// --------------------------------------------------------------------------

	public String getSor() {
		return sor;
	}

	// ------------------------------------------------------------------------
	// 
	// User ID
	// 
	// --------------------------------------------------------------------------

	public boolean setUserId(final String userId) {
		boolean isUpdate = false;
		// A null or blank ID, or one equal to the stored ID, returns false and leaves the customer
		// unchanged.
		if (userId != null && userId.trim().length() > 0) {
			String currentUserId = Configuration.getUserId();
			if (currentUserId == null || !currentUserId.equals(userId)) {
				customerId = userId;
				customerIdType = CUSTOMER_ID_TYPE_USER;
				Configuration.saveUserId(customerId);
				isUpdate = true;
			}
		}

		logger.d(" Set userId  " + customerId);
		return isUpdate;
	}

	public boolean unsetUserId() {
		boolean isUpdate = false;
		// Applies only when a non-blank user ID is stored; it switches back to the device ID and
		// clears the stored user ID.
		if (Configuration.getUserId() != null && Configuration.getUserId().trim().length() > 0) {
			customerId = Configuration.getDeviceId();
			customerIdType = CUSTOMER_ID_TYPE_DEVICE;
			Configuration.saveUserId(null);
			isUpdate = true;
			logger.d("Removed customerId  " + customerId);
		}
		return isUpdate;
	}

	public String getUserId() {
		return Configuration.getUserId();
	}

	// ------------------------------------------------------------------------
	// 
	// Standard user metadata
	// 
	// --------------------------------------------------------------------------

	public boolean setLastName(String lastName) {
		return setString(USER_LAST_NAME, lastName);
	}

	public boolean setFirstName(String firstName) {
		return setString(USER_FIRST_NAME, firstName);
	}

	public boolean setEmail(String email) {
		return setString(USER_EMAIL, email);
	}

	public boolean setCity(String city) {
		return setString(USER_CITY, city);
	}

	public boolean setBirthDate(Date birthDate) {
		return setDate(USER_DATE_OF_BIRTH, birthDate);
	}

	public boolean setProfilePictureUrl(String profileUrl) {
		return setString(USER_PROFILE_PICTURE_URL, profileUrl);
	}

	/**
	 * A null gender stores a null value, which putAttribute saves with Action.NONE.
	 */
	public boolean setGender(NorleNor.Gender gender) {
		Integer value = null;
		if (gender != null) {
			value = gender.getNumber();
		}

		return setNumber(USER_GENDER, value);
	}

	public boolean setGender(Integer genderType) {
		// Only null, 1, 2 or 3 pass; for example, 4 is logged and returns false without saving
		// anything.
		if (genderType == null
		    || genderType == 1
		    || genderType == 2
		    || genderType == 3) {
			return setNumber(USER_GENDER, genderType);
		} else {
			logger.d("Gender value must be 1, 2, or 3");
			return false;
		}
	}

	public boolean setCountry(String country) {
		return setString(USER_COUNTRY, country);
	}

	public boolean setRegion(String region) {
		return setString(USER_REGION, region);
	}

	// ------------------------------------------------------------------------
	// 
	// Set management
	// 
	// --------------------------------------------------------------------------

	public boolean remove(String key, String value) {
		// Deletes pending SET_ADD rows for this key, customer and value before a SET_REMOVE is
		// queued, so an add followed by a remove of the same value leaves only the removal. The
		// deletion happens even when removeObject then rejects the value.
		database.deleteAttribute(key, customerId, Action.SET_ADD, value);

		return removeObject(key, value);
	}

	public void setRequestWorkerQueue(RequestWorkerQueue requestWorkerQueue) {
		this.mRequestWorkerQueue = requestWorkerQueue;
	}

	boolean removeObject(String key, String value) {
		if (value == null) {
			logger.d("Cannot remove value null from set: " + key);

			return false;
		} else if (!isStringLengthAccepted(value)) {
			logger.d("Cannot remove value : " + value
				+ " from this set : "
				+ key
				+ ". Due to limit length restrictions : "
				+ AttributeManager.MAXIMUM_STRING_LENGTH
				+ ".");

			return false;
		}

		return putAttribute(key, value, Action.SET_REMOVE, AttributeType.STRING);
	}

	boolean addObject(String key, String value) {
		if (value == null) {
			logger.d("Cannot add value null to set: " + key);

			return false;
		} else if (!isStringLengthAccepted(value)) {
			logger.d("Cannot add value : " + value
				+ " from this set : "
				+ key
				+ ". Due to limitation in length restrictions : "
				+ AttributeManager.MAXIMUM_STRING_LENGTH
				+ ".");

			return false;
		}

		return putAttribute(key, value, Action.SET_ADD, AttributeType.STRING);
	}

	public boolean add(String key, String value) {
		// Mirror of remove: pending SET_REMOVE rows for the same value are deleted first.
		database.deleteAttribute(key, customerId, Action.SET_REMOVE, value);

		return addObject(key, value);
	}

	// ------------------------------------------------------------------------
	// 
	// Key/value management
	// 
	// --------------------------------------------------------------------------
	public boolean setNumber(String key, Integer value) {
		// A null number passes the check and is stored with this type and a null value.
		return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.INTEGER);
	}

	public boolean setNumber(String key, Long value) {
		return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.LONG);
	}

	public boolean setNumber(String key, Double value) {
		return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.DOUBLE);
	}

	public boolean setNumber(String key, Float value) {
		return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.FLOAT);
	}

	public boolean setNumber(String key, BigDecimal value) {
		return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.BIG_DECIMAL);
	}

	public boolean setBoolean(String key, Boolean value) {
		return setObject(key, value, AttributeType.BOOLEAN);
	}

	public boolean setString(String key, String value) {
		// A null value skips the length check and is saved, which clears the key.
		if (value != null && !isStringLengthAccepted(value)) {
			logger.d("Cannot add value : " + value
				+ " from this key : "
				+ key
				+ ". Due to limitation in length restrictions : "
				+ AttributeManager.MAXIMUM_STRING_LENGTH
				+ ".");

			return false;

		} else {
			return setObject(key, value, AttributeType.STRING);
		}
	}

	public boolean setDate(String key, Date value) {
		return setObject(key, DateUtils.convertDateToString(value), AttributeType.STRING);
	}

	public boolean setDateTime(String key, Date value) {
		return setObject(key, DateUtils.convertDateTimeToString(value), AttributeType.STRING);
	}

	public boolean delete(String key) {
		// Drops pending plain-set rows for the key, then queues a null-valued NONE row in their
		// place.
		database.deleteAttribute(key, customerId, Action.NONE);

		return putAttribute(key, null, Action.NONE, null);
	}

	public boolean empty(String key) {
		// Drops every pending row for this key and customer, whatever its action, before queuing
		// SET_EMPTY.
		database.deleteAttribute(key, customerId);

		return putAttribute(key, null, Action.SET_EMPTY, null);
	}

	private boolean setObject(String key, Object value, AttributeType attributeType) {
		return putAttribute(key, value, Action.NONE, attributeType);
	}

	boolean putAttribute(String key, Object value, Action action, AttributeType type) {
		boolean isSaved = false;
		// Returns true only when a row is saved; a null, reserved, blank or over-long key, or an
		// opt-out, returns false.
		if (key != null && isKeyAllowedToBeStored(key)) {
			int length = key.trim().length();
			// The limit applies to the trimmed key, but the row stores the key untrimmed.
			if (length != 0 && length <= MAXIMUM_KEY_LENGTH) {

				if (!optInAnalyticsState.getOptInAnalytics()) {

					logger.d("Attribute: " + key
						+ " ,Type: " + type
						+ " ,Value: " + ConvertType.toString(value)
						+ " discarded.");

					return isSaved;
				}

				FAAttribute attribute = new FAAttribute(customerId, customerIdType);
				attribute.setAttributeKey(key);
				// A null value turns any action except SET_EMPTY into NONE, so removing a key and
				// setting null store the same action.
				if (value == null && action != Action.SET_EMPTY) {
					action = Action.NONE;
				}
				attribute.setActionType(action == null ? Action.NONE : action);
				attribute.setAttributeType(type);
				attribute.setAttributeValue(value);
				database.save(attribute);
				if (mRequestWorkerQueue != null) {
					mRequestWorkerQueue.notifyPendingActionAdded(false);
				}

				isSaved = true;

			} else {
				logger.d("Attribute key " + key + " cannot be empty or null.");
			}
		}
		return isSaved;
	}

	private static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF turns the signed byte into 0 to 255; for example, -1 gives
				// "ff", and 10 gives "a", which the loop pads to "0a".
				StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
				while (h.length() < 2) {
					h.insert(0, "0");
				}
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Without MD5 the input comes back with its dots removed, for example "a.b.c" becomes
		// "abc".
		return s.replace(".", "");
	}

	/*
	 * Check if the number is allowed to be stored: it must not be greater
	 * than MAXIMUM_NUMBER_ALLOWED_IN_SERVER (= 9223372036854775807).
	 */
	boolean isNumberAllowedToBeStored(Number number) {

		if (number == null) {
			return true;   // null numbers are accepted.
		}
		// This check comes first because new BigDecimal cannot parse "NaN" or "Infinity" and would
		// throw.
		if (Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue())) {
			return false;  // NaN and infinite values have no decimal form.
		}
		// Compares exact decimals built from toString: a Double 1e19 prints as "1.0E19", which is
		// above 9223372036854775807, so it returns false. Only an upper bound is checked.
		return new BigDecimal(number.toString())
			.compareTo(new BigDecimal(MAXIMUM_NUMBER_ALLOWED_IN_SERVER)) <= 0;
	}

	boolean isStringLengthAccepted(final String s) {
		return s.trim().length() <= MAXIMUM_STRING_LENGTH;
	}

	boolean isKeyAllowedToBeStored(String key) {
		boolean allowed = true;

		// The match is exact and case-sensitive, so "Current_Device" is allowed; null keys are
		// filtered out earlier in putAttribute.
		if (key.compareTo("current_device") == 0) {
			logger.d("Cannot add key " + key + ". Keyword reserved in NorleNor SDK");
			allowed = false;
		} else if (key.compareTo("current_user") == 0) {
			logger.d("Cannot add key " + key + ". Keyword reserved in NorleNor SDK");
			allowed = false;
		}

		return allowed;
	}

}
