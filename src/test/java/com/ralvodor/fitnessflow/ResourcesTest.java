package com.ralvodor.fitnessflow;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build's pipeline: aapt's resources package, read through R under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
	@Test
	public void appNameComesFromTheResourcesPackage() {
		assertEquals("Fitness Flow", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
