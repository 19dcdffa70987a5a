/*
 * Checks licence refusal in a plain JVM. A quality check returns 0 before any licence is set.
 * After SetLicense with a key, the next check returns ERROR_NO_LICENCE (-3).
 */
package com.bravira.afis.nistqualitycheck;

import static org.junit.Assert.assertEquals;

import com.bravira.afis.fingercode3.Fingers;
import com.bravira.afis.nistqualitycheck.internal.SDKWrapper;
import com.sun.jna.ptr.IntByReference;

import org.junit.Test;

/**
 * Runs in a JVM of its own (reuseForks false): the refused licence holds for the process.
 */
public class LicenceTest {

	@Test
	public void aLicenceIsRefusedAndNoImageIsCheckedAfterIt() throws Exception {
		IntByReference quality = new IntByReference();
		assertEquals(0, SDKWrapper.INSTANCE().NistQualityCheckImage(Fingers.finger(1), quality).intValue());
		SDKWrapper.SetLicense("a licence key".getBytes("ASCII"));
		assertEquals(NistQualityCheckException.ErrorCode.ERROR_NO_LICENCE.getValue(),
				SDKWrapper.INSTANCE().NistQualityCheckImage(Fingers.finger(1), quality).intValue());
		// The last error message is the text of the failure from the call just above.
		assertEquals("No licence is installed: this stand-in accepts no licence", SDKWrapper.INSTANCE().NistQualityCheckGetLastErrorMessageA());
	}
}
