/*
 * Robolectric tests that run the encoder and latent coder under the Android code path and check
 * their optional settings, patch descriptors and logging to the Android log. `descriptors` reads
 * from the template bytes, with the minutiae read by `FingerCode3Test.minutiae`. Each encoder
 * setting is switched on, checked and switched back before the next one, so every later check
 * starts from plain encoding.
 */
package com.bravira.afis.fingercode3;

import static com.bravira.afis.fingercode3.FingerCode3Test.cores;
import static com.bravira.afis.fingercode3.FingerCode3Test.minutiae;
import static com.bravira.afis.fingercode3.Fingers.finger;
import static com.bravira.afis.fingercode3.Fingers.raw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidFingerCode3Test {

	/** Each minutia's patch descriptor by its place, read from the stand-in's template layout: they are last before the CRC. */
	static Map<String, String> descriptors(Template template) throws Exception {
		byte[] data = template.GetData();
		int[][] m = minutiae(template);
		Map<String, String> descriptors = new HashMap<String, String>();
		for (int i = 0; i < m.length; i++) {
			// Descriptors are 16-byte blocks that end 4 bytes before the end of the data, one per
			// minutia and in minutia order; with 3 minutiae and 200 bytes, i=0 starts at 148 and
			// i=2 at 180, and the last block ends at 196.
			int at = data.length - 4 - 16 * (m.length - i);
			// Keyed by "x,y" so that descriptors of two templates can be compared place by place;
			// two minutiae at one place would share a key.
			descriptors.put(m[i][0] + "," + m[i][1], Arrays.toString(Arrays.copyOfRange(data, at, at + 16)));
		}
		return descriptors;
	}

	@Test
	public void theFullerEncoderFiltersAndDescribesMinutiae() throws Exception {
		// a null context is what JNA's Linux branch, which Robolectric takes, lets through
		Android.SetContext(null);
		Encoder encoder = new Encoder();
		Template plain = encoder.Encode(finger(7));
		// The minutia count of plain encoding is the baseline for the size and limit checks below.
		int all = minutiae(plain).length;
		assertTrue(cores(plain) > 0);

		encoder.setUsePatchDescriptor(true);
		// Turning the patch descriptor on must add exactly 16 bytes per minutia, which is the
		// layout `descriptors` relies on.
		assertEquals(plain.GetData().length + 16 * all, encoder.Encode(finger(7)).GetData().length);
		encoder.setUsePatchDescriptor(false);

		encoder.setUseMinutiaeFilter(true);
		encoder.setMinutiaeFilterThreshold((short) 100);
		encoder.setMinutiaeFilterMinMinutia(5);
		// With threshold 100 the filter keeps only the minimum count it is given, here 5.
		assertEquals(5, minutiae(encoder.Encode(finger(7))).length);
		encoder.setUseMinutiaeFilter(false);

		encoder.setLimitMinutiaPerCm2((short) 2);
		// A density limit of 2 per cm² must drop some minutiae; it is set back to 0 before the
		// core check.
		assertTrue(minutiae(encoder.Encode(finger(7))).length < all);
		encoder.setLimitMinutiaPerCm2((short) 0);

		encoder.setUseCoreDeltaDetection(false);
		assertEquals(0, cores(encoder.Encode(finger(7))));
	}

	@Test
	public void theFullerLatentCoderReplacesPatchDescriptorsAndLogsToTheAndroidLog() throws Exception {
		LatentCoder latent = new LatentCoder();
		latent.setUsePatchDescriptor(true);
		Template template = latent.LatentEncode(finger(8), null);
		final Map<String, String> own = descriptors(template);
		// another image of the finger: moved a little on the plate
		BufferedImage moved = new BufferedImage(Fingers.WIDTH, Fingers.HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D graphics = moved.createGraphics();
		graphics.setColor(Color.WHITE);
		// The white fill makes the border that the 3,2 shift leaves uncovered read as background
		// rather than as black pixels.
		graphics.fillRect(0, 0, Fingers.WIDTH, Fingers.HEIGHT);
		graphics.drawImage(Fingers.draw(8), 3, 2, null);
		graphics.dispose();
		final Map<String, String> kept = descriptors(latent.LatentEnrich(raw(moved), template, null));
		latent.setReplacePatchDescriptor(true);
		final Map<String, String> replaced = descriptors(latent.LatentEnrich(raw(moved), template, null));
		// Without ReplacePatchDescriptor, enriching keeps the template's own descriptor at every
		// place.
		assertTrue(own.keySet().stream().allMatch(at -> own.get(at).equals(kept.get(at))));
		// With it, every descriptor is taken from the moved image, so none matches the original.
		assertTrue(own.keySet().stream().noneMatch(at -> own.get(at).equals(replaced.get(at))));

		Functions.setLogLevel(LogLevel.LogInfo);
		try {
			latent.LatentEncode(finger(8), null);
		} finally {
			// Restored in finally so that later tests do not see info-level messages, even when
			// encoding throws.
			Functions.setLogLevel(LogLevel.LogWarning);
		}
		// ShadowLog captures calls to android.util.Log; messages arrive under the package name as
		// tag.
		assertTrue(ShadowLog.getLogsForTag("com.bravira.afis.fingercode3").stream()
				.anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("Encoded a template of")));
	}
}
