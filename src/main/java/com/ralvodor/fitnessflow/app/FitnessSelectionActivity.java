package com.ralvodor.fitnessflow.app;

import android.os.Bundle;
import android.view.View;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.RalvodorYouTubeBaseActivity;
import com.ralvodor.fitnessflow.menu.FAQActivity;
import com.ralvodor.fitnessflow.menu.HistoryActivity;
import com.ralvodor.fitnessflow.menu.SettingsActivity;

/**
 * The launcher, also opened by the reminder notification. It starts the service's background
 * download of exercises and sounds, and opens the free workout, the history, the settings and
 * the FAQ.
 */
public class FitnessSelectionActivity extends RalvodorYouTubeBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fitness_selection_activity);

		// fetch exercises and sounds before a workout needs them
		startService(FitnessFlowService.getStartBackgroundDownloadIntent(this));

		findViewById(R.id.selection_workout_button).setOnClickListener(mWorkoutClickListener);
		findViewById(R.id.selection_history_button).setOnClickListener(mHistoryClickListener);
		findViewById(R.id.selection_settings_button).setOnClickListener(mSettingsClickListener);
		findViewById(R.id.selection_faq_button).setOnClickListener(mFAQClickListener);
	}

	/** FitnessFlowActivity expects the service to be flowing, so the workout is started first. */
	private final View.OnClickListener mWorkoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startService(FitnessFlowService.getStartFitnessFlowIntent(FitnessSelectionActivity.this, null));
			startActivity(FitnessFlowActivity.getStartIntent(FitnessSelectionActivity.this));
		}
	};

	private final View.OnClickListener mHistoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(HistoryActivity.getStartIntent(FitnessSelectionActivity.this));
		}
	};

	private final View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(SettingsActivity.getStartIntent(FitnessSelectionActivity.this));
		}
	};

	private final View.OnClickListener mFAQClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(FAQActivity.getStartIntent(FitnessSelectionActivity.this));
		}
	};
}
