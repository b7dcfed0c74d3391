/*
 * Runs the launcher screen once outside a test report. main drives JUnit over the nested Launch
 * class, which boots the app host, builds and sets up FitnessSelectionActivity, hands queued
 * service starts to the service, and drains the main looper before reading the screen. The visible
 * text is printed by a depth-first walk of the view tree. The content view is then laid out at a
 * fixed 480 by 800, drawn into a bitmap and written as a PNG, and the process exits with 0 only
 * when the run succeeded.
 */
package com.ralvodor.fitnessflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralvodor.fitnessflow.app.FitnessSelectionActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: launches the manifest's launcher activity in Robolectric, its host,
 * through the real FitnessFlowApplication, with the local stand-in server running; prints what
 * the screen shows and saves a screenshot to target/launcher.png.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ralvodor.fitnessflow.StartApp
 */
public class StartApp {
	public static void main(String[] args) {
		// Set before runClasses so the property is already in place when the Robolectric runner
		// starts.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			AppHost.boot();
			FitnessSelectionActivity activity = Robolectric.buildActivity(FitnessSelectionActivity.class).setup().get();
			AppHost.deliverServiceStarts();
			AppHost.idle();
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen: " + activity.getTitle());
			print(root);
			View content = activity.findViewById(android.R.id.content);
			// Measured and laid out by hand at exactly 480 by 800, so its size matches the bitmap
			// it is drawn into.
			content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			content.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			content.draw(new Canvas(bitmap));
			File png = new File("target/launcher.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		}

		private static void print(View view) {
			// The return comes before the child walk, so a hidden or gone view is skipped together
			// with its whole subtree.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			// Button is tested first because it is a TextView subclass. Buttons print in brackets;
			// other TextViews print only when their text is not empty.
			if (view instanceof Button) {
				System.out.println("  [" + ((Button) view).getText() + "]");
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
