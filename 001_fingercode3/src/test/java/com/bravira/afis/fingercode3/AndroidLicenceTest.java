package com.bravira.afis.fingercode3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in a JVM of its own (reuseForks false): the refused licence holds for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidLicenceTest {

	@Test
	public void aLicenceIsRefusedAndNoObjectIsMadeAfterIt() throws Exception {
		new Matcher().close();
		Android.SetLicense("a licence key".getBytes("ASCII"), null);
		try {
			new Encoder();
			fail("an object was made without a licence");
		} catch (FC3Exception e) {
			assertEquals(FC3Exception.ErrorCode.ERROR_NO_LICENCE, e.getError());
			assertTrue(e.getMessage(), e.getMessage().contains("No licence is installed"));
		}
	}
}
