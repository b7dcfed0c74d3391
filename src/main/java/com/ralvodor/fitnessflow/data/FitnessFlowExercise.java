package com.ralvodor.fitnessflow.data;

import android.net.Uri;

import com.ralvodor.lib.models.WorkoutExercise;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An exercise parsed from a server JSON object, plus filter scopes and narration sounds that are
 * attached after parsing.
 */
public class FitnessFlowExercise extends WorkoutExercise {
	private static final String TAG = FitnessFlowExercise.class.getSimpleName();

	private static final String ID = "id";

	/*
	 * Scope parameter names for the exercise details call
	 */
	// the id (or list of ids) of equipment to filter to
	private static final String EQUIPMENT_SCOPES = "ff_eq_id";
	// the id (or list of ids) of body areas to filter to
	private static final String BODY_AREA_SCOPES = "ff_area_id";

	// the base info for this exercise
	private final BaseExerciseInfo mInfo;

	// the equipment scopes for this exercise
	private final Set<FilterScopes.EquipmentScopes> mEquipmentScopes;

	// the body scopes for this exercise
	private final Set<FilterScopes.BodyScopes> mBodyScopes;

	private FitnessFlowSound mTitleSound = null, mSetupSound = null, mShortDescSound = null;

	private final ArrayList<FitnessFlowSound> mMotivationSounds, mTipSounds;

	/*
	 * number of sounds that must be loaded before this exercise is ready.
	 */
	private int mSoundsToLoadBeforeReady;

	public FitnessFlowExercise(JSONObject response, boolean checkVideoExists) throws JSONException {
		super(response);
		final int id = response.getInt(ID);
		String videoId = null;
		try {
			// The video id is the "v" query parameter of the first video URL. Any exception here
			// leaves it null, unless checkVideoExists is set, in which case the exercise is
			// rejected.
			videoId = Uri.parse(mVideos.get(0).getUrl()).getQueryParameter("v");
		} catch (Exception e) {
			if (checkVideoExists) {
				throw new JSONException(String.format("Bad video list for exercise %d", id));
			}
		}
		mInfo = new BaseExerciseInfo(id, mTitle, videoId);
		// A missing scope key is treated as 0 and still passed to getScopesForValue, so the sets
		// are always assigned.
		int equipment = response.has(EQUIPMENT_SCOPES) ? response.getInt(EQUIPMENT_SCOPES) : 0;
		mEquipmentScopes = FilterScopes.EquipmentScopes.getScopesForValue(equipment);

		int body = response.has(BODY_AREA_SCOPES) ? response.getInt(BODY_AREA_SCOPES) : 0;
		mBodyScopes = FilterScopes.BodyScopes.getScopesForValue(body);

		// Capacities are only sized to the expected counts per type; the lists still grow past
		// them.
		mMotivationSounds = new ArrayList<FitnessFlowSound>(FitnessFlowSound.NUM_MOTIVATION_SOUNDS);
		mTipSounds = new ArrayList<FitnessFlowSound>(FitnessFlowSound.NUM_TIP_SOUNDS);
		mSoundsToLoadBeforeReady = 0;
	}

	public FitnessFlowExercise(String responseStr, boolean checkVideoExists) throws JSONException {
		this(new JSONObject(responseStr), checkVideoExists);
	}

	@Override
	public String toString() {
		return String.valueOf(getId()) + " - " + getTitle();
	}

	public BaseExerciseInfo getInfo() {
		return mInfo;
	}

	/**
	 * Set from outside. The constructor starts it at 0, and clearSounds does not reset it.
	 */
	public void setNumSoundsToLoad(int num) {
		mSoundsToLoadBeforeReady = num;
	}

	public int getNumSoundsToLoad() {
		return mSoundsToLoadBeforeReady;
	}

	public int getId() {
		return mInfo.getId();
	}

	public String getTitle() {
		return mInfo.getTitle();
	}

	public String getDescription() {
		return mDescription;
	}

	public String getVideoId() {
		return mInfo.getVideoId();
	}

	public Set<FilterScopes.EquipmentScopes> getEquipmentScopes() {
		return mEquipmentScopes;
	}

	public Set<FilterScopes.BodyScopes> getBodyScopes() {
		return mBodyScopes;
	}

	/**
	 * Return true if this particular exercise has any of the provided equipment scopes or if the list is zero (empty) in size
	 * 
	 * @param scopes set of equipment scopes
	 * @return true if this particular exercise has any of the provided equipment scopes or if the list is zero (empty) in size
	 */
	public boolean hasEquipmentScope(Set<FilterScopes.EquipmentScopes> scopes) {
		if (scopes.size() == 0) {
			// no filtering, so return true;
			return true;
		}
		// A match on any one shared scope is enough. An exercise with no scopes matches only an
		// empty filter.
		for (FilterScopes.EquipmentScopes scope : mEquipmentScopes) {
			if (scopes.contains(scope)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if this particular exercise has any of the provided body scopes or if the list is zero (empty) in size
	 * 
	 * @param scopes set of body scopes
	 * @return true if this particular exercise has any of the provided body scopes or if the list is zero (empty) in size
	 */
	public boolean hasBodyScope(Set<FilterScopes.BodyScopes> scopes) {
		if (scopes.size() == 0) {
			// no filtering, so return true;
			return true;
		}
		for (FilterScopes.BodyScopes scope : mBodyScopes) {
			if (scopes.contains(scope)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null sounds are tracked and dropped. Title, setup and short description hold one sound each,
	 * so a later one replaces the earlier. Tip and motivation lists skip duplicates.
	 */
	public void addSound(FitnessFlowSound sound) {
		if (sound == null) {
			GanUtil.trackEventCategory("other_errors", "add_sound_null", String.valueOf(getId()));
			return;
		}

		switch (sound.getType()) {
		case TITLE:
			setTitleSound(sound);
			break;
		case SETUP:
			setSetupSound(sound);
			break;
		case SHORT_DESC:
			setShortDescSound(sound);
			break;
		case MOTIVATION:
			addMotivationSound(sound);
			break;
		case TIP:
			addTipSound(sound);
			break;
		default:
			// RANDOM, generic and TIME_ELAPSED sounds arrive here and are not stored.
			Log.error(TAG, "addSound(). Sound type unrecognized.  Exercise id: %d; key: %s; type: %s.", mInfo.getId(),
					sound.getKey(), sound.getType().name());
		}
	}

	/**
	 * Returns a new list with tips first, then motivation. Changing it does not change this
	 * exercise.
	 */
	public List<FitnessFlowSound> getRandomSoundsList() {
		List<FitnessFlowSound> sounds = new ArrayList<FitnessFlowSound>(mTipSounds);
		sounds.addAll(mMotivationSounds);
		return sounds;
	}
	
	public int getNumRandomSounds() {
		return mTipSounds.size()+mMotivationSounds.size();
	}
	
	public FitnessFlowSound getTitleSound() {
		return mTitleSound;
	}

	public void setTitleSound(FitnessFlowSound titleSound) {
		mTitleSound = titleSound;
	}

	public FitnessFlowSound getSetupSound() {
		return mSetupSound;
	}

	public void setSetupSound(FitnessFlowSound setupSound) {
		mSetupSound = setupSound;
	}

	public FitnessFlowSound getShortDescSound() {
		return mShortDescSound;
	}

	public void setShortDescSound(FitnessFlowSound shortDescSound) {
		mShortDescSound = shortDescSound;
	}

	/**
	 * Returns the live list, so callers' changes affect this exercise.
	 */
	public List<FitnessFlowSound> getTipSounds() {
		return mTipSounds;
	}

	public void addTipSound(FitnessFlowSound tipSound) {
		// Duplicates are judged by FitnessFlowSound.equals: the same exercise id, key and type.
		if (!mTipSounds.contains(tipSound)) {
			mTipSounds.add(tipSound);
		}
	}

	public List<FitnessFlowSound> getMotivationSounds() {
		return mMotivationSounds;
	}

	public void addMotivationSound(FitnessFlowSound motivationSound) {
		if (!mMotivationSounds.contains(motivationSound)) {
			mMotivationSounds.add(motivationSound);
		}
	}

	/**
	 * Return true if this particular exercise has the given sound
	 * 
	 * @param key the sound key to check for
	 * @param type should match the sound type of the key
	 * @return true if this particular exercise has the given sound
	 */
	public boolean hasSound(String key, FitnessFlowSound.SoundType type) {

		// A null key never matches, even when the stored sound's key is null.
		if (key == null) {
			return false;
		}

		switch (type) {
		case TITLE:
			return (mTitleSound != null) && key.equals(mTitleSound.getKey());
		case SETUP:
			return (mSetupSound != null) && key.equals(mSetupSound.getKey());
		case SHORT_DESC:
			return (mShortDescSound != null) && key.equals(mShortDescSound.getKey());
		case MOTIVATION:
		case TIP:
			List<FitnessFlowSound> list = (type == FitnessFlowSound.SoundType.MOTIVATION) ? mMotivationSounds : mTipSounds;
			for (FitnessFlowSound sound : list) {
				if (key.equals(sound.getKey())) {
					return true;
				}
			}
		// MOTIVATION and TIP fall through to here when no key in their list matches.
		default:
			return false;
		}

	}

	public void clearSounds() {
		mTitleSound = null;
		mSetupSound = null;
		mShortDescSound = null;
		mTipSounds.clear();
		mMotivationSounds.clear();
	}

}
