/*
 * Under Robolectric, checks that the native image container still starts after an interrupted
 * first attempt, and that its log reaches the Android log. With the thread's interrupt flag set,
 * the first RawImage construction fails with ERROR_INTERNAL, and the next one succeeds. Raising
 * the level to info before a BMP round trip makes the decoder emit an info line, which ShadowLog
 * records under the package tag.
 */
package com.bravira.afis.imagecontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidImageContainerTest {

	@Test
	public void theLibraryStartsAtTheFirstInstanceThatIsNotInterruptedAndLogsToTheAndroidLog() throws Exception {
		// a null context is what JNA's Linux branch, which Robolectric takes, lets through
		Android.SetContext(null);
		// an interrupted first call fails, and the next one still starts the library
		Thread.currentThread().interrupt();
		try {
			new RawImage();
			fail("an interrupted start went on");
		} catch (DICException e) {
			assertEquals(DICException.ErrorCode.ERROR_INTERNAL, e.getError());
		}
		RawImage raw = new RawImage();
		raw.RawImageConstruct(PixelType.UInt8, PixelFormat.Gray, 8, 4, 19685, 19685);
		// The level goes back to warning in the finally block, even when encoding or decoding
		// throws.
		Functions.setLogLevel(LogLevel.LogInfo);
		try {
			RawImage decoded = new Decoder().Decode(new EncoderBmp().Encode(raw));
			assertEquals(8, decoded.getPixelWidth());
		} finally {
			Functions.setLogLevel(LogLevel.LogWarning);
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("com.bravira.afis.imagecontainer");
		// The message must name the 8 x 4 size built above, at Log.INFO.
		assertTrue(logs.stream().anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("Decoded a 8 x 4 BMP image")));
	}
}
