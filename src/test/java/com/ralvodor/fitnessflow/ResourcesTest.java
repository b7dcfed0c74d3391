package com.ralvodor.fitnessflow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's pipeline: aapt's resources package, read through R under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void appNameComesFromTheResourcesPackage() {
		assertEquals("Fitness Flow", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
