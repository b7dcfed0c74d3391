package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.utils.ImageUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling speaker JSON
 */
public class Speaker extends JSONBackedObject {
	private static final String TAG = Speaker.class.getSimpleName();

	// simple json Fields
	protected static final String ID = "id";
	protected static final String NAME = "name";
    protected static final String HANDLE = "handle";
    protected static final String GENDER = "gender";
    protected static final String SAMPLE_SOUND_URL = "sample_sound_url";
    protected static final String DIGITAL_QUALITY = "digital_quality";
    protected static final String PURCHASE_BEFORE_USE = "purchase_before_use";
    protected static final String USES_PLAYLIST = "uses_playlist";
    protected static final String FREE_SAMPLE = "free_sample";
    protected static final String SQUARE_ICON_URL = "square_icon_url";
    protected static final String SELECTED_SQUARE_ICON_URL = "selected_square_icon_url";
    protected static final String FULL_ICON_URL = "full_icon_url";

    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_MALE = "male";

	public long mId;
	public String mName;
    public String mHandle;
    public String mGender;
    public String mSampleSoundUrl;
    public boolean mDigitalQuality;
    private final boolean mPurchaseBeforeUse;
    private final boolean mUsesPlaylist;
    private final boolean mFreeSample;
    private final String mSquareIconUrl;
    private final String mSelectedSquareIconUrl;
	private final String mFullIconUrl;

    public boolean requiresPurchase(){ return mPurchaseBeforeUse; }

    public boolean requiresPlaylistDownload(){ return mUsesPlaylist; }

    public String mLanguages;
	
	/**
	 * Create speaker from json string
	 * @param input_string The json string for the speaker
	 * @throws JSONException May be thrown if error parsing json
	 *
	 */	
	public Speaker(String input_string) throws JSONException {
		this(new JSONObject(input_string));	
	}

	/**
	 * Initialize speaker from JSON
	 * @param input_json JSON for speaker
	 */
	public Speaker(JSONObject input_json) {
		super(input_json);

		// A missing name is logged and leaves mName null. The opt reads below default to "", false
		// or 0 and do not throw.
		try {
			mName = input_json.getString(NAME);
		} catch (JSONException e) {
			Log.warning(TAG, "JSON Exception", e);
		}

		mId = input_json.optLong(ID);
        mHandle = input_json.optString(HANDLE);
        mGender = input_json.optString(GENDER);
        mSampleSoundUrl = input_json.optString(SAMPLE_SOUND_URL);
        // Every ".caf" in the URL is rewritten to ".wav". optString never returns null here, so
        // replace cannot fail.
        mSampleSoundUrl = mSampleSoundUrl.replace(".caf", ".wav");
        mDigitalQuality = input_json.optBoolean(DIGITAL_QUALITY);
        mPurchaseBeforeUse = input_json.optBoolean(PURCHASE_BEFORE_USE);
        mUsesPlaylist = input_json.optBoolean(USES_PLAYLIST);
        mFreeSample = input_json.optBoolean(FREE_SAMPLE);
        mSquareIconUrl = input_json.optString(SQUARE_ICON_URL);
        mSelectedSquareIconUrl = input_json.optString(SELECTED_SQUARE_ICON_URL);
        mFullIconUrl = input_json.optString(FULL_ICON_URL);
	}

	public boolean isMale() {
        return GENDER_MALE.equalsIgnoreCase(mGender);
    }
	
	/**
	 * Only playlist speakers look for a bundled local copy. When none is found, the remote URL is
	 * returned unchanged.
	 */
	private String getLocalPreferredIconUrl(String url) {
        if (requiresPlaylistDownload()) {
            String localImageUrl = ImageUtil.getBundledUrlForRemoteImage(
                    url);

            if (!StringUtil.isNullOrEmpty(localImageUrl)) {
                url = localImageUrl;
            }
        }

        return url;
    }

    /**
     * Get the url of the full speaker icon
     * @return the url
     */
    public String getLocalPreferredFullIconUrl() {
        return getLocalPreferredIconUrl(mFullIconUrl);
    }

    /**
     * Get the url of the selectable speaker icon
     * @return the url
     */
    public String getLocalPreferredSquareIconUrl() {
        return getLocalPreferredIconUrl(mSquareIconUrl);
    }

    /**
     * Get the url of the selected speaker icon
     * @return the url
     */
    public String getLocalPreferredSelectedSquareIconUrl() {
        return getLocalPreferredIconUrl(mSelectedSquareIconUrl);
    }
	
	// Convenience methods for filtering speakers based on type
    public boolean isDigitalPlusSpeaker() {
		// The two flags split speakers into exactly three groups: digital+, pro human and basic
		// digital. The free-sample flag only matters for pro human speakers.
		return requiresPlaylistDownload() && !requiresPurchase();			
	}
	
	public boolean isProHumanSpeaker() {
		return requiresPlaylistDownload() && requiresPurchase();
	}

	public boolean isProHumanFreeSample() {
		return isProHumanSpeaker() && mFreeSample;
	}
	
	public boolean isBasicDigitalSpeaker() {
		return !requiresPlaylistDownload();
	}
	
	/**
	 * Always "en", whatever mLanguages holds.
	 */
	public String getLanguage() {
		return "en";
	}
	
	/**
	 * Order speakers in prioritized list to show to user.  Order is:
	 * 1. Free sample proHuman speakers
	 * 2. digital+
	 * 3. not-free proHuman
	 * 4. basic digital
	 * @param speakers The list of speakers to order
	 */
	public static void orderSpeakersForCurrentUser(List<Speaker> speakers) {
		// A null or empty list is left untouched.
		if (speakers == null || speakers.size() <= 0) {
			return;
		}
		
		// The comparator ranks preferred speakers higher, so the ascending sort puts them last and
		// the reverse below moves them to the top. Rank order is: free-sample pro human, digital+,
		// paid pro human, basic digital.
		Collections.sort(speakers, new Comparator<Speaker>() {
			@Override
			public int compare(Speaker s1, Speaker s2) {
				int comparison = 0;
				
				if (s1.isProHumanFreeSample()) {
					if (!s2.isProHumanFreeSample()) {
						// Every speaker falls in one of these three groups, so a free sample
						// outranks any non-free-sample speaker and ties with other free samples.
						if (s2.isDigitalPlusSpeaker() || s2.isProHumanSpeaker() || s2.isBasicDigitalSpeaker()) {
							comparison = 1;
						}						
					}
				} else if (s1.isProHumanSpeaker()) {
					if (s2.isProHumanFreeSample() || s2.isDigitalPlusSpeaker()) {
						comparison = -1;
					} else if (s2.isProHumanSpeaker()) {
						comparison = 0;
					} else {
						comparison = 1;
					}					
				} else if (s1.isDigitalPlusSpeaker()) {
					if (s2.isProHumanFreeSample()) {
						comparison = -1;
					} else if (s2.isProHumanSpeaker()) {
						comparison = 1;
					} else if (s2.isDigitalPlusSpeaker()){
						comparison = 0;
					} else {
						comparison = 1;
					}
				} else {
					// s1 is basic digital speaker
					if (s2.requiresPlaylistDownload()) {
						comparison = -1;
					} else {
						comparison = 0;
					}
				}
				
				return comparison;
			}
		});
		
		// we want descending order (we like 1 at top)
		Collections.reverse(speakers);
	}
}
