package com.bravira.afis.fingercode3;

import com.bravira.afis.fingercode3.generic.HandleBase;
import com.bravira.afis.fingercode3.internal.SDKWrapper;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Matcher class is the heart of all operations that are related to a simple 1:1 compare.
 * The only two functions the Matcher has are: Construction and Compare. The compare operation
 * directly uses and works only on two templates. It does not support properties like the
 * Coder or the LatentCoder.
 * @brief The Matcher class compares two templates.
 */
public class Matcher extends HandleBase {
	/**
	 * Null if SLF4J cannot be loaded. The static block below tolerates that instead of failing
	 * class loading.
	 */
	private static Logger LOG;
	static {
		LOG = null;
		// Any Throwable from the lookup is swallowed, so constructing a Matcher and calling Match
		// never depend on logging being available.
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.fingercode3");
		}
		catch(Throwable e) { }
	}
	/** Constructor that creates a new instance.
	  * @brief Constructor that creates a new instance. */
	public Matcher() throws FC3Exception { PointerByReference outHandle = new PointerByReference(); SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().FC3CreateMatcher(outHandle)); setPointer(outHandle.getValue()); }
	/** Constructor that creates a new instance using an existing handle.
	  * @brief Constructor that creates a new instance using an existing handle. */
	public Matcher(Pointer hInstance) throws FC3Exception { super(hInstance); }
	/** Compare two templates and return their similarity score. */
	public double Match(Template pTemplate1, Template pTemplate2) throws FC3Exception { DoubleByReference outMatchScore = new DoubleByReference(); SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3Match(this, pTemplate1, pTemplate2, outMatchScore)); return outMatchScore.getValue(); }
}
