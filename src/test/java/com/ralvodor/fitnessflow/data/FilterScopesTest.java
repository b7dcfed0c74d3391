/*
 * Checks how scope sets are built from enum names and bit masks, then how
 * FitnessFlowContentManager.getPreparedExercises fills a caller's map with the bundled exercises
 * that pass an equipment filter and a body filter. The filter helper clears nothing itself: each
 * call refills the same map, so later assertions read whatever the manager last left in it.
 * Per-exercise checks use hasEquipmentScope and hasBodyScope directly, and a filter that matches
 * nothing must throw FilterException without touching the previous result.
 */
package com.ralvodor.fitnessflow.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvodor.fitnessflow.data.FilterScopes.BodyScopes;
import com.ralvodor.fitnessflow.data.FilterScopes.EquipmentScopes;
import com.ralvodor.fitnessflow.tasks.FitnessFlowContentManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The filter rules the workout screen's filter rests on, over the bundled exercises
 * (101 body/upper+core, 102 body/lower, 103 weights/upper, 104 body/lower+cardio).
 */
@RunWith(RobolectricTestRunner.class)
public class FilterScopesTest {

	@Test
	public void scopesFromNamesAndBitMasks() {
		// Names are collected into an EnumSet, so a repeated name yields one scope rather than an
		// error or a duplicate.
		assertEquals(EnumSet.of(EquipmentScopes.EQUIP_WEIGHTS),
				EquipmentScopes.getScopesFromNames(Arrays.asList("EQUIP_WEIGHTS", "EQUIP_WEIGHTS")));
		// The mask 9 | 32 (41) must decode to exactly these two scopes and no others.
		assertEquals(EnumSet.of(BodyScopes.AREA_LOWER, BodyScopes.AREA_CARDIO), BodyScopes.getScopesForValue(9 | 32));
		// A zero mask carries no bits, so the decoded set is empty rather than null.
		assertTrue(BodyScopes.getScopesForValue(0).isEmpty());
		try {
			// A name with no matching constant is rejected with IllegalArgumentException instead
			// of being skipped.
			BodyScopes.getScopesFromNames(Arrays.asList("AREA_ARMS"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void preparedExercisesMatchAnyScopeWithinAndAllAcrossDimensions() throws Exception {
		// The manager is built on the Robolectric application so it can read the bundled
		// exercises; the second argument is passed as null.
		FitnessFlowContentManager manager = new FitnessFlowContentManager(RuntimeEnvironment.getApplication(), null);
		Map<Integer, FitnessFlowExercise> map = new HashMap<Integer, FitnessFlowExercise>();

		// An empty equipment set does not restrict anything, so the body filter alone decides: 101
		// and 103 pass on upper, 104 on cardio, and 102, lower only, drops out.
		assertEquals("[101, 103, 104]", filter(manager, map, EnumSet.noneOf(EquipmentScopes.class),
				EnumSet.of(BodyScopes.AREA_UPPER, BodyScopes.AREA_CARDIO)));
		// Exercise 103 is taken out now because the next filter call replaces the map's contents
		// and it would no longer be there.
		FitnessFlowExercise curls = map.get(103);
		// Both dimensions must pass: 101 and 103 are upper, but only 101 is body-weight, so the
		// result is 101 alone.
		assertEquals("[101]", filter(manager, map, EnumSet.of(EquipmentScopes.EQUIP_BODY), EnumSet.of(BodyScopes.AREA_UPPER)));

		// the same rule for exercises that become ready later; no scope never passes a filter
		assertTrue(curls.hasEquipmentScope(EnumSet.of(EquipmentScopes.EQUIP_WEIGHTS)));
		// Within one dimension a single shared scope is enough, and 103 has neither lower nor
		// core, so it fails.
		assertFalse(curls.hasBodyScope(EnumSet.of(BodyScopes.AREA_LOWER, BodyScopes.AREA_CORE)));
		// An empty body filter accepts even the rest exercise, matching the empty-equipment case
		// above.
		assertTrue(manager.getRestExercise().hasBodyScope(EnumSet.noneOf(BodyScopes.class)));
		assertFalse(manager.getRestExercise().hasBodyScope(EnumSet.of(BodyScopes.AREA_UPPER)));

		// nothing matches: FilterException, and the map keeps the last result
		try {
			// Weights narrows to 103 and lower to 102 and 104, so no exercise passes both and the
			// manager throws.
			filter(manager, map, EnumSet.of(EquipmentScopes.EQUIP_WEIGHTS), EnumSet.of(BodyScopes.AREA_LOWER));
			fail();
		} catch (FilterScopes.FilterException expected) {
		}
		// The map still holds 101 from the last successful call, so a failed filter leaves the
		// caller's previous selection intact.
		assertEquals("[101]", new TreeSet<Integer>(map.keySet()).toString());
	}

	/**
	 * Runs one filter into the shared map and returns its keys sorted, so comparisons do not
	 * depend on HashMap order.
	 */
	private static String filter(FitnessFlowContentManager manager, Map<Integer, FitnessFlowExercise> map,
			Set<EquipmentScopes> equipment, Set<BodyScopes> body) throws FilterScopes.FilterException {
		manager.getPreparedExercises(map, equipment, body);
		return new TreeSet<Integer>(map.keySet()).toString();
	}
}
