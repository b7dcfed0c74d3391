/*
 * Shows a full-window filter screen whose selections travel in and out as lists of enum names.
 * getStartIntent encodes the caller's equipment and body scope sets into two string-list extras,
 * and onCreate reads them back to preselect buttons. The equipment buttons behave as a
 * single-choice group, while the body area buttons toggle independently. The close button packs
 * the current selection into the same two extras and finishes with RESULT_OK; the back key sets
 * RESULT_CANCELED instead.
 */
package com.ralvodor.fitnessflow.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.FitnessFlowBaseActivity;
import com.ralvodor.fitnessflow.data.FilterScopes.BodyScopes;
import com.ralvodor.fitnessflow.data.FilterScopes.EquipmentScopes;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FilterActivity extends FitnessFlowBaseActivity {

	private static final String TAG = FilterActivity.class.getSimpleName();

	public static final String EXTRA_EQUIPMENT_SCOPE_LIST = "equip_scopes";
	public static final String EXTRA_BODY_SCOPE_LIST = "body_scopes";

	public static final int FILTER_DIALOG_REQUEST_CODE = R.string.filter_error_no_exercises; // use resource to ensure unique

	ImageView mAllEquipmentButton;
	ImageView mBodyEquipmentButton;
	ImageView mWeightsEquipmentButton;

	List<ImageView> mBodyAreaButtons;

	/**
	 * Enum sets become lists of their name() strings because intent extras carry
	 * ArrayList<String>; an empty set gives an empty list, which initializeButtons reads as the
	 * "all" equipment button or as no body areas selected.
	 */
	public static Intent getStartIntent(Context ctx, Set<EquipmentScopes> equipmentScopes, Set<BodyScopes> bodyScopes) {
		Intent i = new Intent(ctx, FilterActivity.class);

		ArrayList<String> equipmentScopesStr = new ArrayList<String>();
		for(EquipmentScopes s : equipmentScopes) {
			equipmentScopesStr.add(s.name());
		}

		ArrayList<String> bodyScopesStr = new ArrayList<String>();
		for(BodyScopes s : bodyScopes) {
			bodyScopesStr.add(s.name());
		}
		i.putExtra(EXTRA_EQUIPMENT_SCOPE_LIST, equipmentScopesStr);
		i.putExtra(EXTRA_BODY_SCOPE_LIST, bodyScopesStr);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.verbose(TAG, "onCreate().");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filter_activity);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		initializeButtons(getIntent());
		findViewById(R.id.filter_close_button).setOnClickListener(mOkClickListener);
	}

	@Override
	protected void onServiceBound() {
		// none required
	}

	/**
	 * The result is set before the superclass handles the key, so the caller receives a cancel
	 * with no data instead of a partial selection.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
    }

	/**
	 * Each body area button stores its BodyScopes value as its view tag, so preselection and
	 * getSelectedBodyScopes map buttons to scopes without a separate lookup table.
	 */
	private void initializeButtons(Intent i) {
		mAllEquipmentButton = (ImageView) findViewById(R.id.filter_button_all);
		mAllEquipmentButton.setOnClickListener(mOnEquipmentClickListener);
		mBodyEquipmentButton = (ImageView) findViewById(R.id.filter_button_body);
		mBodyEquipmentButton.setOnClickListener(mOnEquipmentClickListener);
		mWeightsEquipmentButton = (ImageView) findViewById(R.id.filter_button_weights);
		mWeightsEquipmentButton.setOnClickListener(mOnEquipmentClickListener);

		mBodyAreaButtons = new ArrayList<ImageView>();

		ImageView upper = (ImageView) findViewById(R.id.filter_button_upper_body);
		upper.setTag(BodyScopes.AREA_UPPER);
		mBodyAreaButtons.add(upper);

		ImageView mid = (ImageView) findViewById(R.id.filter_button_mid_body);
		mid.setTag(BodyScopes.AREA_CORE);
		mBodyAreaButtons.add(mid);

		ImageView lower = (ImageView) findViewById(R.id.filter_button_lower_body);
		lower.setTag(BodyScopes.AREA_LOWER);
		mBodyAreaButtons.add(lower);

		ImageView cardio = (ImageView) findViewById(R.id.filter_button_cardio);
		cardio.setTag(BodyScopes.AREA_CARDIO);
		mBodyAreaButtons.add(cardio);

		for(ImageView v : mBodyAreaButtons) {
			v.setOnClickListener(mBodyAreaClickListener);
		}

		ArrayList<String> equipmentScopesStr = i.getStringArrayListExtra(EXTRA_EQUIPMENT_SCOPE_LIST);
		if(equipmentScopesStr != null) {
			// Body takes precedence over weights: a list holding both EQUIP_BODY and EQUIP_WEIGHTS
			// selects only the body button, and an empty list falls through to the "all" button.
			if(equipmentScopesStr.contains(EquipmentScopes.EQUIP_BODY.name())) {
				toggleEquipmentScopeButtons(mBodyEquipmentButton);
			}
			else if(equipmentScopesStr.contains(EquipmentScopes.EQUIP_WEIGHTS.name())) {
				toggleEquipmentScopeButtons(mWeightsEquipmentButton);
			}
			else {
				// nothing filtered on. select the "all" button
				toggleEquipmentScopeButtons(mAllEquipmentButton);
			}
		}
		else {
			// Without the extra, none of the three equipment buttons is selected; the missing list
			// is only reported as an analytics event.
			GanUtil.trackEventCategory("activity_errors", "no_equipment_scope_list");
		}

		ArrayList<String> bodyAreaScopesStr = i.getStringArrayListExtra(EXTRA_BODY_SCOPE_LIST);
		if(bodyAreaScopesStr != null) {
			for(ImageView v : mBodyAreaButtons) {
				// Matching is by enum name, so only the four tagged areas can be preselected;
				// names for any other scope are ignored.
				if(bodyAreaScopesStr.contains(((BodyScopes)v.getTag()).name())) {
					v.setSelected(true);
				}
			}
		}
		else {
			GanUtil.trackEventCategory("activity_errors", "no_body_scope_list");
		}
	}

	/**
	 * Selects only the button passed in and clears the other two, which keeps exactly one
	 * equipment choice; a view that is none of the three clears all of them.
	 */
	private void toggleEquipmentScopeButtons(View v) {
		mAllEquipmentButton.setSelected(mAllEquipmentButton == v);
		mBodyEquipmentButton.setSelected(mBodyEquipmentButton == v);
		mWeightsEquipmentButton.setSelected(mWeightsEquipmentButton == v);
	}

	private final OnClickListener mOnEquipmentClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			toggleEquipmentScopeButtons(v);
		}
	};

	private final OnClickListener mBodyAreaClickListener= new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Body areas toggle on their own, so anywhere from zero to four may end up selected.
			v.setSelected(!v.isSelected());
		}
	};
	private final OnClickListener mOkClickListener= new OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<String> equipmentScopesStr = getSelectedEquipmentScopes();
			ArrayList<String> bodyScopesStr = getSelectedBodyScopes();

			Intent i = new Intent();
			i.putStringArrayListExtra(EXTRA_EQUIPMENT_SCOPE_LIST, equipmentScopesStr);
			i.putStringArrayListExtra(EXTRA_BODY_SCOPE_LIST, bodyScopesStr);

			FilterActivity.this.setResult(RESULT_OK, i);
			FilterActivity.this.finish();
		}
	};

	/**
	 * An empty list stands for "all" equipment, mirroring how initializeButtons maps an empty list
	 * back to the "all" button; otherwise a single name is returned.
	 */
	private ArrayList<String> getSelectedEquipmentScopes() {
		ArrayList<String> scopes = new ArrayList<String>();
		if(!mAllEquipmentButton.isSelected()) {
			// not "all" equipment scopes
			if(mBodyEquipmentButton.isSelected()) {
				scopes.add(EquipmentScopes.EQUIP_BODY.name());
			}
			else {
				scopes.add(EquipmentScopes.EQUIP_WEIGHTS.name());
			}
		}
		return scopes;
	}

	private ArrayList<String> getSelectedBodyScopes() {
		ArrayList<String> scopes = new ArrayList<String>();
		for(ImageView v : mBodyAreaButtons) {
			if(v.isSelected()) {
				BodyScopes bs = (BodyScopes) v.getTag();
				// Guards against a selected button without a tag; getSelectedBodyScopes otherwise
				// returns names in the fixed button order upper, core, lower, cardio.
				if(bs != null) {
					scopes.add(bs.name());
				}
			}
		}
		return scopes;
	}
}
