/*
 * Under Robolectric, checks that the quality check library starts after an interrupted first call
 * to SDKWrapper.INSTANCE(), which fails with ERROR_INTERNAL. It then sets the log level to info,
 * checks one sample print, and expects the library's info line in the Android log under the
 * package tag. GenerateException turns a failing return code into NistQualityCheckException, so
 * any native failure ends the test.
 */
package com.bravira.afis.nistqualitycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.bravira.afis.fingercode3.Fingers;
import com.bravira.afis.nistqualitycheck.internal.SDKWrapper;
import com.sun.jna.ptr.IntByReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidNistQualityCheckTest {

	@Test
	public void anImageIsCheckedAndTheLibraryLogsToTheAndroidLog() throws Exception {
		// a null context is what JNA's Linux branch, which Robolectric takes, lets through
		Android.SetContext(null);
		// an interrupted first call fails, and the next one still starts the library
		Thread.currentThread().interrupt();
		try {
			SDKWrapper.INSTANCE();
			fail("an interrupted start went on");
		} catch (NistQualityCheckException e) {
			assertEquals(NistQualityCheckException.ErrorCode.ERROR_INTERNAL, e.getError());
		}
		IntByReference quality = new IntByReference();
		// Level 2 is info: LogFunc forwards it to SLF4J's info, which Robolectric shows as
		// Log.INFO.
		SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().NistQualityCheckSetLogLevel(2));
		SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().NistQualityCheckImage(Fingers.finger(1), quality));
		// Classes run from 1 (best) to 5 (worst); a clear sample print must reach 2 or better.
		assertTrue(quality.getValue() <= 2);
		assertTrue(ShadowLog.getLogsForTag("com.bravira.afis.nistqualitycheck").stream()
				.anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("Checked a 300 x 400 image")));
	}
}
