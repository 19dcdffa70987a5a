package com.bravira.afis.nistqualitycheck;

import static org.junit.Assert.assertEquals;

import com.bravira.afis.fingercode3.Fingers;
import com.bravira.afis.nistqualitycheck.internal.SDKWrapper;
import com.sun.jna.ptr.IntByReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in a JVM of its own (reuseForks false): the refused licence holds for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidLicenceTest {

	@Test
	public void aLicenceIsRefusedAndNoImageIsCheckedAfterIt() throws Exception {
		Android.SetLicense("a licence key".getBytes("ASCII"), null);
		IntByReference quality = new IntByReference();
		assertEquals(NistQualityCheckException.ErrorCode.ERROR_NO_LICENCE.getValue(),
				SDKWrapper.INSTANCE().NistQualityCheckImage(Fingers.finger(1), quality).intValue());
	}
}
