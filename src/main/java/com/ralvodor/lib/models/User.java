/*
 * Holds a user's profile fields and moves them between three forms: a server JSON object (read by
 * the JSONObject constructor, written by generateJSONObject), SharedPreferences entries
 * (loadFromPrefs and saveToPrefs), and display strings. The same key constants serve as both JSON
 * field names and preference keys. getNameBasedOnPrivacy compares against the application's
 * current user to choose between the full name and the last-initial form. In both storage paths
 * the creation date is written with DateUtil.formatGmtDateTime and read back with
 * DateUtil.parseJSONTimestamp, so those two must agree.
 */
package com.ralvodor.lib.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.abs.JSONDerivedObject;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends JSONDerivedObject {
	private static final String TAG = User.class.getSimpleName();
	public static final String ROOT_JSON_TAG = "user";

	/**
	 * Each key below is both a JSON field name and a SharedPreferences key, so renaming one
	 * changes the wire format and also where stored users are found.
	 */
	private static final String ID = "id";
	private static final String COUNTRY_ID = "country_id";
	private static final String FB_UID = "fb_uid";
	private static final String LOGIN_SLUG = "login_slug";
	private static final String FIRST_NAME_DISPLAY = "first_name_display";
	private static final String LAST_NAME_DISPLAY = "last_name_display";
	private static final String THUMBNAIL_URL = "thumbnail_url";
	private static final String FULL_IMG_URL = "full_image_url";
	private static final String WORKOUTS_PRO_USER = "workouts_pro_user";
	private static final String WORKOUTS_PRO_PLUS_USER = "wt_pro_plus";
	private static final String HAS_EMAIL = "has_email";
	private static final String HAS_TWITTER_ACCOUNT = "has_twitter_connected";
	private static final String IS_ANONYMOUS_USER = "is_anonymous_user";
	private static final String CREATED_AT = "created_at";
	private static final String PUBLIC_PROFILE = "profile_public";
	
    public long mId;
    public long mCountryId;
    public long mFbUid;
    public String mLoginSlug;
    public String mFirstName;
    public String mLastName;
    public String mFullImgUrl;
    public String mThumbUrl;
    public boolean mIsWorkoutPro;
    public boolean mIsWorkoutProPlus;
    public boolean mHasEmail;
    public boolean mHasTwitterConnect;
    public boolean mIsAnonymousUser;
    public Date mCreatedAt; // when the user registered
    private boolean mPublicProfile; // whether the user's profile is public
    
    public User() {}  
    
    /**
     * The Date is cloned, so changing the copy's creation date in place does not alter the source;
     * Strings are shared because they are immutable.
     */
    protected User(User other) {
    	this.mId = other.mId;
    	this.mCountryId = other.mCountryId;
        this.mFbUid = other.mFbUid;
    	this.mLoginSlug = other.mLoginSlug;
    	this.mFirstName = other.mFirstName;
    	this.mLastName = other.mLastName;
    	this.mFullImgUrl = other.mFullImgUrl;
    	this.mThumbUrl = other.mThumbUrl; 
    	this.mIsWorkoutPro = other.mIsWorkoutPro;
    	this.mIsWorkoutProPlus = other.mIsWorkoutProPlus;
    	this.mHasEmail = other.mHasEmail;
    	this.mHasTwitterConnect = other.mHasTwitterConnect;
    	this.mIsAnonymousUser = other.mIsAnonymousUser;
    	this.mPublicProfile = other.mPublicProfile;
    	this.mCreatedAt = other.mCreatedAt == null ? null : (Date) other.mCreatedAt.clone();
    }
    
	public User(JSONObject json)
	{
    	try {
			// id is the only field read with a throwing getter; if it is missing or not a number,
			// the error is logged, mId stays 0 and the other fields are still read.
			this.mId = json.getLong(ID);
		} catch (JSONException e) {
			Log.warning(TAG, "JSON Exception", e);
		}
    	// The opt getters never throw: a missing key gives 0, false or an empty string, so the
    	// String fields are never null after this constructor.
    	this.mCountryId = json.optLong(COUNTRY_ID);
    	this.mFbUid = json.optLong(FB_UID);
    	this.mLoginSlug = json.optString(LOGIN_SLUG);
    	this.mFirstName = json.optString(FIRST_NAME_DISPLAY);
    	this.mLastName = json.optString(LAST_NAME_DISPLAY);
    	this.mIsWorkoutPro = json.optBoolean(WORKOUTS_PRO_USER);
    	this.mIsWorkoutProPlus = json.optBoolean(WORKOUTS_PRO_PLUS_USER);
    	this.mHasEmail = json.optBoolean(HAS_EMAIL);
    	this.mHasTwitterConnect = json.optBoolean(HAS_TWITTER_ACCOUNT);
    	this.mIsAnonymousUser = json.optBoolean(IS_ANONYMOUS_USER);
    	this.mPublicProfile = json.optBoolean(PUBLIC_PROFILE);
    	
    	this.mFullImgUrl = json.optString(FULL_IMG_URL);
    	this.mThumbUrl = json.optString(THUMBNAIL_URL);
    	
    	String createdAtStr = json.optString(CREATED_AT);
    	try {
    		// An empty or absent created_at leaves mCreatedAt null, and so does a value that fails
    		// to parse, which is only logged.
    		if(!StringUtil.isNullOrEmpty(createdAtStr)) {
    			mCreatedAt = DateUtil.parseJSONTimestamp(createdAtStr.trim());   			
    		}
    	} catch (ParseException e) {
    		Log.handleException(TAG, e);
    	}
	}
	
	@Override
	public String toString(){
		StringBuilder name = new StringBuilder();
		// Only null parts are skipped. An empty first name still adds the space, so the unknown
		// fallback is reached only when mFirstName is null and mLastName is null or empty.
		if (mFirstName != null)
			name.append(mFirstName+" ");
		if (mLastName != null)
			name.append(mLastName);
		
		if (name.length() < 1)
			name.append(RalvodorApplication.getContext().getString(R.string.unknown));

		return name.toString();
	}
	
	/**
	 * Reads back the keys written by saveToPrefs. An absent key gives 0, false or an empty string,
	 * except the thumbnail URL, which gives null. mFullImgUrl is not stored, so it is null here.
	 */
	public static User loadFromPrefs(SharedPreferences settings){
		User rtn = new User();
		rtn.mCountryId = settings.getLong(User.COUNTRY_ID, 0);
		rtn.mFbUid = settings.getLong(User.FB_UID, 0);
		rtn.mId = settings.getLong(User.ID, 0);
		rtn.mLoginSlug = settings.getString(User.LOGIN_SLUG, "" );
		rtn.mFirstName = settings.getString(User.FIRST_NAME_DISPLAY, "");
		rtn.mLastName = settings.getString(User.LAST_NAME_DISPLAY, "");
    	rtn.mIsWorkoutPro = settings.getBoolean(User.WORKOUTS_PRO_USER, false);
    	rtn.mIsWorkoutProPlus = settings.getBoolean(User.WORKOUTS_PRO_PLUS_USER, false);
    	rtn.mHasEmail = settings.getBoolean(User.HAS_EMAIL, false);
    	rtn.mHasTwitterConnect = settings.getBoolean(User.HAS_TWITTER_ACCOUNT, false);
    	rtn.mIsAnonymousUser = settings.getBoolean(User.IS_ANONYMOUS_USER, false);
    	rtn.mPublicProfile = settings.getBoolean(User.PUBLIC_PROFILE, false);
    	rtn.mThumbUrl = settings.getString(User.THUMBNAIL_URL, null);
    	String created ="";
        try {
        	// trim runs before the emptiness check, so a value of only whitespace counts as
        	// absent. A parse failure logs the raw string and leaves mCreatedAt null.
        	created = settings.getString(User.CREATED_AT, "").trim();
        	if (!StringUtil.isNullOrEmpty(created)) {
        	    rtn.mCreatedAt = DateUtil.parseJSONTimestamp(created);
        	}
        } catch (ParseException e) {
        	rtn.mCreatedAt = null;
        	Log.debug(TAG, "Could not parse createdAt date: " + created);
        	Log.handleException(TAG, e);
        }
        	
		return rtn;
	}
	
	/**
	 * Only stages values on the given editor; nothing persists until the caller commits or applies
	 * it.
	 */
	public void saveToPrefs(SharedPreferences.Editor updater){
		updater.putLong(User.COUNTRY_ID, mCountryId);
		updater.putLong(User.FB_UID, mFbUid);
		updater.putLong(User.ID, mId);
		updater.putString(User.LOGIN_SLUG, mLoginSlug);
		updater.putString(User.FIRST_NAME_DISPLAY, mFirstName);
		updater.putString(User.LAST_NAME_DISPLAY, mLastName);
		updater.putString(User.THUMBNAIL_URL, mThumbUrl);
		updater.putBoolean(User.WORKOUTS_PRO_USER, mIsWorkoutPro);
		updater.putBoolean(User.WORKOUTS_PRO_PLUS_USER, mIsWorkoutProPlus);
		updater.putBoolean(User.HAS_EMAIL, mHasEmail);
		updater.putBoolean(User.HAS_TWITTER_ACCOUNT, mHasTwitterConnect);
		updater.putBoolean(User.IS_ANONYMOUS_USER, mIsAnonymousUser);
		updater.putBoolean(User.PUBLIC_PROFILE, mPublicProfile);
		// With no creation date, nothing is written for created_at, so a value already stored
		// under that key stays in place.
		if (mCreatedAt != null)
			updater.putString(User.CREATED_AT, DateUtil.formatGmtDateTime(mCreatedAt));
	}
	
	/**
	 * Get first name and last initial - if last name is not set, returns just first name
	 */
	public String getFirstNameAndLastInitial() {
		// For example, "Ana" and "Lopez" give "Ana L.", "Ana" with no last name gives "Ana " with
		// a trailing space, and two empty names give a single space rather than an empty string.
		StringBuilder sb = new StringBuilder();
		if(!StringUtil.isNullOrEmpty(mFirstName)) {
			sb.append(mFirstName).append(" ");
		}
		if(!StringUtil.isNullOrEmpty(mLastName)) {
			sb.append(mLastName.substring(0, 1)).append(".");
		}
		if(sb.length() <= 0) {
			sb.append(" ");
		}
		
		return sb.toString();
	}
	
	/**
	 * Shows the full name when the profile is public or when this login slug equals the current
	 * user's. Otherwise it falls back to first name and last initial.
	 */
	public String getNameBasedOnPrivacy(){
		User user = RalvodorApplication.getMainApp().getCurrentUser();
		String displayName = "";
		if (mPublicProfile || mLoginSlug.equals(user.mLoginSlug)){
			String ln = mLastName;
			if (StringUtil.isNullOrEmpty(ln))
				ln = "";
			
			String fn = mFirstName;
			if (StringUtil.isNullOrEmpty(fn))
				fn = "";
			// Trimming removes the joining space when one part is empty, so "Ana" with an empty
			// last name gives "Ana".
			displayName = (fn + " " + ln).trim();		
		}
		else{
			displayName = getFirstNameAndLastInitial();
		}
		return displayName;
	}
	
	public String getProfileUrl(){
    	// EnvUtil makes the relative profile URL resource absolute, and the result is then used as
    	// a format string with the login slug filled in.
    	String url = EnvUtil.getInstance().getAbsoluteURL(R.string.url_rel_user_profile);
    	return String.format(url, mLoginSlug);
	}
	
	public Drawable getSashDrawable(Context context)
	{
		// Only pro users get a sash: the pro-plus sash when mIsWorkoutProPlus is also set,
		// otherwise the plain pro sash. The plus flag without the pro flag gives null.
		if (this.mIsWorkoutPro)
    	{
    		Resources res = context.getResources();
    		int id;
    		if (this.mIsWorkoutProPlus)
    			id =  R.drawable.pro_plus_sash;
    		else
    			id = R.drawable.pro_sash;
    		
    		return res.getDrawable(id);
    	}
		else
			return null;	
	}
	
	public boolean isProfilePublic(){
		return mPublicProfile;
	}
	
	public void setProfileIsPublic(boolean pub){
		mPublicProfile = pub;
	}
	
	public static String getPublicProfileJsonKey(){
		return PUBLIC_PROFILE;
	}

	@Override
	public JSONObject generateJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		// id is written even when it is 0.
		json.put(ID, this.mId);

		// omit empty fields
		if (this.mCountryId != 0) json.put(COUNTRY_ID, this.mCountryId);
		if (this.mFbUid != 0) json.put(FB_UID, this.mFbUid);
		if (this.mLoginSlug != null) json.put(LOGIN_SLUG, this.mLoginSlug);
		if (this.mFirstName != null) json.put(FIRST_NAME_DISPLAY, this.mFirstName);
		if (this.mLastName != null) json.put(LAST_NAME_DISPLAY, this.mLastName);
		if (this.mFullImgUrl != null) json.put(FULL_IMG_URL, this.mFullImgUrl);
		if (this.mThumbUrl != null) json.put(THUMBNAIL_URL, this.mThumbUrl);

		// The booleans are always written. Zero numbers and null strings are left out, and the
		// JSON constructor reads those back as 0 or as an empty string, not as null.
		json.put(WORKOUTS_PRO_USER, this.mIsWorkoutPro);
		json.put(WORKOUTS_PRO_PLUS_USER, this.mIsWorkoutProPlus);
		json.put(HAS_EMAIL, this.mHasEmail);
		json.put(HAS_TWITTER_ACCOUNT, this.mHasTwitterConnect);
		json.put(IS_ANONYMOUS_USER, this.mIsAnonymousUser);
		if (this.mCreatedAt != null) json.put(CREATED_AT, DateUtil.formatGmtDateTime(this.mCreatedAt));
		json.put(PUBLIC_PROFILE, this.mPublicProfile);
    	return json;
	}
}
