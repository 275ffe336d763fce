/*
 * Central constants. Every server endpoint is built by appending a path to SERVER, which is read
 * from the system property locator.server and falls back to a built-in default. The class also
 * holds location-share codes and preference key strings.
 */
package com.gallatro.gpstracker.utils;

public class Container {

	// server urls
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	// the server's address is a setting (system property "locator.server")
	public static final String SERVER = System.getProperty("locator.server", "http://203.0.113.10:8080/");
	/**
	 * SERVER must end in a slash, since paths are appended to it directly.
	 */
	public static String URL_USER_IMAGE = SERVER + "locator_userimages/";
	/**
	 * Static fields initialise in textual order, so SERVER_BASE_URL must stay above every URL that
	 * uses it; if it moved below them, they would capture null and become strings such as
	 * "nullChat".
	 */
	public static String SERVER_BASE_URL = SERVER + "PhoneLocator/";
	/**
	 * For example, with SERVER set to a base ending in "/", CHAT_URL is that base followed by
	 * "PhoneLocator/Chat".
	 */
	public static String CHAT_URL =    Container.SERVER_BASE_URL + "Chat";
	public static String URL_SEND_EMAIL = Container.SERVER_BASE_URL + "sendEmail";
	/**
	 * Location-sharing state codes: 1 enables sharing and 2 disables it.
	 */
	public static final int LOCATION_SHARE_ENABLE = 1;
	public static final int LOCATION_SHARE_DISABLE = 2;

	/**
	 * These URLs are non-final and computed once at class load, so reassigning SERVER_BASE_URL
	 * later does not change them.
	 */
	public static String INVITAION_ACCEPTED_URL = Container.SERVER_BASE_URL
			+ "AcceptInvitation";
	public static String CHANGE_PASSWORD_URL = Container.SERVER_BASE_URL
			+ "ChangePassword";
	public static String DELETE_ACCOUNT_URL = Container.SERVER_BASE_URL
			+ "DeleteAccount";
	public static String HELP_URL = Container.SERVER_BASE_URL + "Help";
	public static String INVITE_FRIEND_URL = Container.SERVER_BASE_URL
			+ "InviteFriend";
	public static String LEAVE_CIRCLE_URL = Container.SERVER_BASE_URL
			+ "LeaveCircle";
	public static String LOCATION_UPDATED_URL = Container.SERVER_BASE_URL
			+ "LocationUpdated";
	public static String LOGIN_URL = Container.SERVER_BASE_URL + "Login";
	public static String NEW_CIRCLE_URL = Container.SERVER_BASE_URL
			+ "NewCircle";
	public static String NEW_MEMBER_URL = Container.SERVER_BASE_URL
			+ "NewMember";
	public static String POLICY_CHANGE_URL = Container.SERVER_BASE_URL
			+ "PolicyChange";
	public static String REFRESH_LOCATION_URL = Container.SERVER_BASE_URL
			+ "RefreshLocation";
	public static String REMOVE_MEMBER_URL = Container.SERVER_BASE_URL
			+ "RemoveMember";
	public static String SIGNUP_URL = Container.SERVER_BASE_URL + "SignUp";
	public static String UPDATE_PROFILE_URL = Container.SERVER_BASE_URL
			+ "UpdateProfile";
	public static String VERIFY_URL = Container.SERVER_BASE_URL + "Verify";
	public static String REFRESH_LOCATION_RESPONSE_URL = Container.SERVER_BASE_URL
			+ "RefreshLocationResponse";

	public static String APK_VERSION_URL = Container.SERVER_BASE_URL
			+ "ApkVersion";

	/**
	 * Key strings; using these constants keeps every read and write of a value on the same
	 * spelling.
	 */
	public static final String PREFERENCE_USERID = "UserId";
	public static final String PREFERENCE_FIRST_NAME = "first_name";
	public static final String PREFERENCE_LAST_NAME = "last_name";
	public static final String PREFERENCE_PASSWORD = "pass";
	public static final String PREFERENCE_EMAIL = "mail";
	public static final String PREFERENCE_PHONE_NO = "phone_number";
	public static final String PREFERENCE_TIME_TRAVEL = "time_interval";
	public static final String PREFERENCE_LONGITUDE = "longitude";
	public static final String PREFERENCE_LATITUDE = "latitude";
	public static final String PREFERENCE_NOTIFICATION_TONE = "notification_tone";
	public static final String PREFERENCE_REGISTRATION_ID = "registrationID";
	public static final String PREFERENCE_LOGOUT = "log_out";
	public static final String PREFERENCE_NAME = "MyPref";
	public static final String PREFERENCE_IMAGE_PATH = "image_path";
	

}
