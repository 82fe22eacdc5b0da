/*
 * Checks that the app object is HorqueApplication, that COMMERCE_CHECK_AVAILABLE returns null at
 * once and answers later with COMPLETED true, and that a sign-in query answers false
 * synchronously.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends HorqueTestBase
{
	@Test
	public void commandsReachTheirHandlersAndAnswerComeBack()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof HorqueApplication);

		assertEquals(null, send("COMMERCE_CHECK_AVAILABLE"));
		assertArrayEquals(new Object[] {"COMMERCE_CHECK_AVAILABLE_COMPLETED", true}, waitFor("COMMERCE_CHECK_AVAILABLE_COMPLETED"));
		assertEquals(false, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
	}
}
