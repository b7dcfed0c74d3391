/*
 * Holds a list of FitnessSession objects parsed from the "fitness_history" array. The static
 * helpers never change mHistoryList directly. Instead they edit or rebuild the JSON and return a
 * new FitnessHistory parsed from it.
 */
package com.ralvodor.fitnessflow.data;

import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.utils.GanUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitnessHistory extends JSONBackedObject {

	private static final String FITNESS_HISTORY = "fitness_history";
	List<FitnessSession> mHistoryList = new ArrayList<FitnessSession>();

	public FitnessHistory(String response) throws JSONException {
		this(new JSONObject(response));
	}

	public FitnessHistory(JSONObject json) throws JSONException {
		super(json);
		JSONArray jsonList = json.getJSONArray(FITNESS_HISTORY);
		for (int i = 0; i < jsonList.length(); i++) {
			mHistoryList.add(new FitnessSession(jsonList.getJSONObject(i)));
		}
	}

	public int getHistorySize() {
		return mHistoryList.size();
	}

	public FitnessSession getSession(int i) {
		// An index out of range returns null instead of throwing.
		if ((i >= 0) && (i < getHistorySize())) {
			return mHistoryList.get(i);
		}
		return null;
	}

	public static FitnessHistory addSessionToHistory(FitnessHistory oldHistory, FitnessSession newSession, int position)
			throws JSONException {
		JSONObject oldHistoryJson = oldHistory.getJSONObject();
		JSONArray jsonSessionList = oldHistoryJson.getJSONArray(FITNESS_HISTORY);
		// Following org.json rules, a position inside the array replaces that session. A position
		// past the end pads the gap with nulls, and the constructor's getJSONObject throws on
		// those null entries.
		jsonSessionList.put(position, newSession.getJSONObject());
		return new FitnessHistory(oldHistoryJson);
	}

	/**
	 * On a JSONException the error is reported and null is returned, so callers can receive null.
	 */
	public static FitnessHistory getEmptyHistory() {
		JSONObject emptyHistory = new JSONObject();

		JSONArray jsonSessionList = new JSONArray();
		FitnessHistory history = null;
		try {
			emptyHistory.put(FITNESS_HISTORY, jsonSessionList);
			history = new FitnessHistory(emptyHistory);
		} catch (JSONException e) {
			GanUtil.trackEventCategory("other_errors", "get_empty_history", e.getMessage());
		}
		return history;
	}

	public static FitnessHistory deleteSessionFromHistory(FitnessHistory oldHistory, int index) throws JSONException {
		JSONArray sessionHistoryArray = oldHistory.getJSONObject().getJSONArray(FITNESS_HISTORY);

		JSONObject updatedHistoryJSON = new JSONObject();
		JSONArray updatedSessionHistoryArray = new JSONArray();

		// Copies every entry except the one at index. For example, with three sessions and index
		// 1, the new history holds sessions 0 and 2. An index out of range gives an unchanged
		// copy.
		if (null != sessionHistoryArray) {
			int len = sessionHistoryArray.length();
			for (int i = 0; i < len; i++) {
				if (i != index) {
					JSONObject item = sessionHistoryArray.getJSONObject(i);
					updatedSessionHistoryArray.put(item);
				}
			}
		}

		updatedHistoryJSON.put(FITNESS_HISTORY, updatedSessionHistoryArray);

		return new FitnessHistory(updatedHistoryJSON);

	}

}
