package com.bravira.afis.fingercode3;

import static com.bravira.afis.fingercode3.FingerCode3Test.minutiae;
import static com.bravira.afis.fingercode3.Fingers.finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidFingerCode3Test {

	/** The count of cores, read from the stand-in's template layout (see stubs/fingercode3.c). */
	static int cores(Template template) throws Exception {
		byte[] data = template.GetData();
		return data[42 + 8 * (data[41] & 0xFF)];
	}

	@Test
	public void theFullerEncoderFiltersAndDescribesMinutiae() throws Exception {
		// a null context is what JNA's Linux branch, which Robolectric takes, lets through
		Android.SetContext(null);
		Encoder encoder = new Encoder();
		assertFalse(encoder.getUseMinutiaeFilter());
		assertTrue(encoder.getUseCoreDeltaDetection());
		Template plain = encoder.Encode(finger(7));
		int all = minutiae(plain).length;
		assertTrue(cores(plain) > 0);

		encoder.setUsePatchDescriptor(true);
		assertEquals(plain.GetData().length + 16 * all, encoder.Encode(finger(7)).GetData().length);
		encoder.setUsePatchDescriptor(false);

		encoder.setUseMinutiaeFilter(true);
		encoder.setMinutiaeFilterThreshold((short) 100);
		encoder.setMinutiaeFilterMinMinutia(5);
		assertEquals(5, minutiae(encoder.Encode(finger(7))).length);
		encoder.setUseMinutiaeFilter(false);

		encoder.setLimitMinutiaPerCm2((short) 2);
		assertTrue(minutiae(encoder.Encode(finger(7))).length < all);
		encoder.setLimitMinutiaPerCm2((short) 0);

		encoder.setUseCoreDeltaDetection(false);
		assertEquals(0, cores(encoder.Encode(finger(7))));
	}

	@Test
	public void theFullerLatentCoderReplacesPatchDescriptorsAndLogsToTheAndroidLog() throws Exception {
		LatentCoder latent = new LatentCoder();
		latent.setUsePatchDescriptor(true);
		latent.setReplacePatchDescriptor(true);
		assertTrue(latent.getReplacePatchDescriptor());
		Template template = latent.LatentEncode(finger(8), null);
		Template enriched = latent.LatentEnrich(finger(8), template, null);
		assertEquals(template.GetData().length, enriched.GetData().length);

		Functions.setLogLevel(LogLevel.LogInfo);
		try {
			latent.LatentEncode(finger(8), null);
		} finally {
			Functions.setLogLevel(LogLevel.LogWarning);
		}
		assertTrue(ShadowLog.getLogsForTag("com.bravira.afis.fingercode3").stream()
				.anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("Encoded a template of")));
	}
}
