package com.bravira.afis.fingercode3;

import com.bravira.afis.fingercode3.generic.HandleBase;
import com.bravira.afis.fingercode3.internal.SDKInterface;
import com.bravira.afis.fingercode3.internal.SDKWrapper;
import com.bravira.afis.imagecontainer.DICException;
import com.bravira.afis.imagecontainer.RawImage;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Latent Coder is an encoder for latent fingerprint impressions. It
 * can be used for the creation, enriching and converting of templates. This is
 * done through properties. The properties DO NOT have to be set, each encoder
 * has a mechanism to make an attempt to determine them automatically.
 * @brief The LatentCoder class can be used for the creation, enriching and
 * converting of templates.
 */
@SuppressWarnings("deprecation")
public class LatentCoder extends HandleBase {
	/**
	 * Stays null when the logger lookup throws, for example when SLF4J is not on the class path.
	 */
	private static Logger LOG;
	
	/** Determines the finger position (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000).
	  * Overwrites the value found in the raw image and template to be
	  * converted.*/
	public int getFingerPosition() throws FC3Exception {
		// The property is read as a NativeLong, and intValue keeps only the low 32 bits. Where the
		// native long is 64 bits wide, larger values are truncated.
		return getPropertyLong("FingerPosition").intValue();
	}
	/** Determines the finger position (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000).
	  * Overwrites the value found in the raw image and template to be
	  * converted.*/
	public void setFingerPosition(int val) throws FC3Exception {
		// The NativeLong takes the platform's native long width, so the int is widened on 64-bit
		// Unix builds and kept at 32 bits on Windows.
		setProperty("FingerPosition", new NativeLong(val));
	}
	/** Determines the finger position in group style, like e.g. the little
	  * finger of the right hand.
	  * Overwrites the value found in the raw image and template to be
	  * converted.*/
	public int getFingerPositionSet() throws FC3Exception {
		return getPropertyLong("FingerPositionSet").intValue();
	}
	/** Determines the finger position in group style, like e.g. the little
	  * finger of the right hand.
	  * Overwrites the value found in the raw image and template to be
	  * converted.*/
	public void setFingerPositionSet(int val) throws FC3Exception {
		setProperty("FingerPositionSet", new NativeLong(val));
	}
	/** Determines the impression type (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000). Overwrites the
	  * value found in the raw image and template to be converted. */
	public int getImpressionType() throws FC3Exception {
		return getPropertyLong("ImpressionType").intValue();
	}
	/** Determines the impression type (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000). Overwrites the
	  * value found in the raw image and template to be converted. */
	public void setImpressionType(int val) throws FC3Exception {
		setProperty("ImpressionType", new NativeLong(val));
	}
	/** Determines the capture equipment certification (according
	  * to standard values, as e.g. specified in ANSI/NIST ITL 1-2000).
	  * Overwrites the value found in the template to be converted. */
	public int getCaptureEquipmentCertification() throws FC3Exception {
		return getPropertyLong("CaptureEquipmentCertification").intValue();
	}
	/** Determines the capture equipment certification (according
	  * to standard values, as e.g. specified in ANSI/NIST ITL 1-2000).
	  * Overwrites the value found in the template to be converted. */
	public void setCaptureEquipmentCertification(int val) throws FC3Exception {
		setProperty("CaptureEquipmentCertification", new NativeLong(val));
	}
	/** Determines the capture device type id (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000). Overwrites the
	  * value found in the template to be converted. */
	public int getCaptureDeviceTypeID() throws FC3Exception {
		return getPropertyLong("CaptureDeviceTypeID").intValue();
	}
	/** Determines the capture device type id (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000). Overwrites the
	  * value found in the template to be converted. */
	public void setCaptureDeviceTypeID(int val) throws FC3Exception {
		setProperty("CaptureDeviceTypeID", new NativeLong(val));
	}
	/** Determines the coding type. If not set (or -1) then the coding type used
	  * the current recommended default configuration. The config value is set
	  * according to the configured coding type(s); those are content specific.
	  * To find out which coding types are supported please consult the
	  * technical ard. */
	public int getCodingType() throws FC3Exception {
		return getPropertyLong("CodingType").intValue();
	}
	/** Determines the coding type. If not set (or -1) then the coding type used
	  * the current recommended default configuration. The config value is set
	  * according to the configured coding type(s); those are content specific.
	  * To find out which coding types are supported please consult the
	  * technical ard. */
	public void setCodingType(int val) throws FC3Exception {
		setProperty("CodingType", new NativeLong(val));
	}
	/** This property is deprecated. If set to true, then this does NOT trigger
	  * what you think it might. It triggers shape coding for encoding (create
	  * new templates) as opposed to shape coding for converting. Actually
	  * useless in most cases. You need to use convert from FIR, FIR-ISO or
	  * NBIS to the native (V10.x) format to add shape data to the template. If set to false,
	  * shapes coding, even if they are already in the template, are dropped. */
	public boolean getUseShapeCoding() throws FC3Exception {
		// Only a stored value of exactly 1 reads as true. Any other value, such as 2 or -1, reads
		// as false.
		return (1 == getPropertyLong("UseShapeCoding").intValue());
	}
	/** This property is deprecated. If set to true, then this does NOT trigger
	  * what you think it might. It triggers shape coding for encoding (create
	  * new templates) as opposed to shape coding for converting. Actually
	  * useless in most cases. You need to use convert from FIR, FIR-ISO or
	  * NBIS to the native (V10.x) format to add shape data to the template. If set to false,
	  * shapes coding, even if they are already in the template, are dropped. */
	public void setUseShapeCoding(boolean val) throws FC3Exception {
		// True is always written as 1 and false as 0, which is what the getter's comparison with 1
		// expects.
		setProperty("UseShapeCoding", val ? new NativeLong(1) : new NativeLong(0));
	}
	/**
	 * Same 1/0 mapping as UseShapeCoding: only 1 reads back as true.
	 */
	public boolean getReplaceMinutiae() throws FC3Exception {
		return (1 == getPropertyLong("ReplaceMinutiae").intValue());
	}
	public void setReplaceMinutiae(boolean val) throws FC3Exception {
		setProperty("ReplaceMinutiae", val ? new NativeLong(1) : new NativeLong(0));
	}
	public boolean getEnrichMinutiaeMetadata() throws FC3Exception {
		return (1 == getPropertyLong("EnrichMinutiaeMetadata").intValue());
	}
	public void setEnrichMinutiaeMetadata(boolean val) throws FC3Exception {
		setProperty("EnrichMinutiaeMetadata", val ? new NativeLong(1) : new NativeLong(0));
	}
	public boolean getReplaceCores() throws FC3Exception {
		return (1 == getPropertyLong("ReplaceCores").intValue());
	}
	public void setReplaceCores(boolean val) throws FC3Exception {
		setProperty("ReplaceCores", val ? new NativeLong(1) : new NativeLong(0));
	}
	public boolean getReplaceDeltas() throws FC3Exception {
		return (1 == getPropertyLong("ReplaceDeltas").intValue());
	}
	public void setReplaceDeltas(boolean val) throws FC3Exception {
		setProperty("ReplaceDeltas", val ? new NativeLong(1) : new NativeLong(0));
	}
	public boolean getReplaceTemplateQuality() throws FC3Exception {
		return (1 == getPropertyLong("ReplaceTemplateQuality").intValue());
	}
	public void setReplaceTemplateQuality(boolean val) throws FC3Exception {
		setProperty("ReplaceTemplateQuality", val ? new NativeLong(1) : new NativeLong(0));
	}
	public boolean getReplaceShapeData() throws FC3Exception {
		return (1 == getPropertyLong("ReplaceShapeData").intValue());
	}
	public void setReplaceShapeData(boolean val) throws FC3Exception {
		setProperty("ReplaceShapeData", val ? new NativeLong(1) : new NativeLong(0));
	}
	/** Determines the minimum number of minutiae to extract. */
	public int getMinutiaeMinCount() throws FC3Exception {
		return getPropertyLong("MinutiaeMinCount").intValue();
	}
	/** Determines the minimum number of minutiae to extract. */
	public void setMinutiaeMinCount(int val) throws FC3Exception {
		setProperty("MinutiaeMinCount", new NativeLong(val));
	}
	/** Determines the maximum number of minutiae to extract. */
	public int getMinutiaeMaxCount() throws FC3Exception {
		return getPropertyLong("MinutiaeMaxCount").intValue();
	}
	/** Determines the maximum number of minutiae to extract. */
	public void setMinutiaeMaxCount(int val) throws FC3Exception {
		setProperty("MinutiaeMaxCount", new NativeLong(val));
	}
	/** Determines if minutiae should be sorted. 0 disable sorting, 1 enable
	  * sorting. */
	public int getMinutiaeSort() throws FC3Exception {
		return getPropertyLong("MinutiaeSort").intValue();
	}
	/** Determines if minutiae should be sorted. 0 disable sorting, 1 enable
	  * sorting. */
	public void setMinutiaeSort(int val) throws FC3Exception {
		setProperty("MinutiaeSort", new NativeLong(val));
	}
	/** Set the maximum size of the latent template. */
	public int getMaxSize() throws FC3Exception {
		return getPropertyLong("MaxSize").intValue();
	}
	/** Set the maximum size of the latent template. */
	public void setMaxSize(int val) throws FC3Exception {
		setProperty("MaxSize", new NativeLong(val));
	}
	/** Latent template format. */
	public TemplateFormat getFormat() throws FC3Exception {
		// An unknown format string comes back as the first enum entry (Bravira) rather than as an
		// error, so an unrecognised native value cannot be told apart from a real Bravira format.
		return TemplateFormat.fromValue(getProperty("Format"));
	}
	/** Latent template format. */
	public void setFormat(TemplateFormat val) throws FC3Exception {
		// A null format throws NullPointerException here, before anything reaches the native side.
		setProperty("Format", val.getValue());
	}
	/**
	 * This list is not synchronized. The progress callback iterates it on every call, so
	 * registering a listener while a callback is running can throw
	 * ConcurrentModificationException.
	 */
	private List<ProgressCallBackListener> listeners = new ArrayList<LatentCoder.ProgressCallBackListener>();
	/**
	 * The field keeps the JNA callback object reachable. If it were collected, the native side
	 * would hold a dangling function pointer.
	 */
	private SDKInterface.ProgressCallBackInterface callback = null;
	/** Add a listener
	  * @param[in] listener Can be set to null */
	public void RegisterListener(ProgressCallBackListener listener) throws FC3Exception {
		// A null listener is skipped, but the call still goes on to install the native callback.
		if (listener != null)
			listeners.add(listener);
		// The native callback is installed at most once per coder. Later calls only add to the
		// listener list, and the one callback fans out to all listeners.
		if (callback == null) {
			switch (Platform.getOSType()) {
			// Windows uses the Std callback variant; Linux and Android use the Cdecl variant. Both
			// variants forward the same arguments to every listener in registration order.
			case Platform.WINDOWS:
				callback = new SDKInterface.ProgressCallBackInterface.Std() {
					@Override
					public void ProgressCallBack(int nProgressInPercent, Pointer pProgressCallBack) {
						// If a listener throws, the listeners after it in the list are not called
						// for this progress step.
						for (ProgressCallBackListener listener : listeners) {
							listener.onProgressCallBack(nProgressInPercent, pProgressCallBack);
						}
					}
				};
				break;
			case Platform.LINUX:
			case Platform.ANDROID:
				callback = new SDKInterface.ProgressCallBackInterface.Cdecl() {
					@Override
					public void ProgressCallBack(int nProgressInPercent, Pointer pProgressCallBack) {
						for (ProgressCallBackListener listener : listeners) {
							listener.onProgressCallBack(nProgressInPercent, pProgressCallBack);
						}
					}
				};
				break;
			default:
				// Any other OS ends up here. The listener has already been added and the callback
				// field stays null, so a later call tries to install the callback again.
				throw new UnsatisfiedLinkError("Can't detect OS");
			}
			// The callback is registered with a NULL user pointer. The bound instance is passed as
			// the first argument.
			SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3EncodeSetProgressCallBack(this, callback, Pointer.NULL));
		}
	}
	// {{{ Interfaces
	/** Progress notification.
	  * @return void */
	public interface ProgressCallBackListener extends EventListener {
		/** Progress notification.
		  * @return void */
		void onProgressCallBack(int nProgressInPercent, Pointer pProgressCallBack);
	}
	// }}} Interfaces
	static {
		// Logger setup swallows every Throwable, so a missing or broken SLF4J binding cannot stop
		// the class from loading; LOG then stays null.
		LOG = null;
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.fingercode3");
		}
		catch(Throwable e) { }
	}
	/** Constructor that creates a new instance.
	  * @brief Constructor that creates a new instance. */
	public LatentCoder() throws FC3Exception { PointerByReference outHandle = new PointerByReference(); SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().FC3CreateLatentCoder(outHandle)); setPointer(outHandle.getValue()); }
	/** Constructor that creates a new instance using an existing handle.
	  * @brief Constructor that creates a new instance using an existing handle. */
	public LatentCoder(Pointer hInstance) throws FC3Exception { super(hInstance); }
	/** Create a template from a raw image. The encoder tries to identify fingerprint position and
	  * impression type automatically. However this does not always work, especially with "poor" images.
	  * In this case set the properties FingerPosition or FingerPositionSet and/or ImpressionType.
	  * The impression type STILL_IMAGE_PLAIN_THUMB might work, though best results would be
	  * achieved by using STILL_IMAGE_PLAIN_LEFT_FINGER or any other flat finger. Supplying an
	  * existing template may improve results especially when multiple impressions were coded.
	  * @param[in] pImage The image to be encoded.
	  * @param[in] pRegionOfInterest If supplied, a mask of the region of interest.
	  * @return Template */
	public Template LatentEncode(RawImage pImage, RawImage pRegionOfInterest) throws FC3Exception, DICException { Template outTemplate = new Template(); SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3LatentEncodeImage(this, pImage, pRegionOfInterest, outTemplate)); return outTemplate; }
	/** Enriches a template from a raw image. The encoder tries to identify fingerprint position and
	  * impression type automatically. However this does not always work, especially with "poor" images.
	  * In this case set the properties FingerPosition or FingerPositionSet and/or ImpressionType.
	  * The impression type STILL_IMAGE_PLAIN_THUMB might work, though best results would be
	  * achieved by using STILL_IMAGE_PLAIN_LEFT_FINGER or any other flat finger. Supplying an
	  * existing template may improve results especially when multiple impressions were coded.
	  * @param[in] pImage The image to be encoded.
	  * @param[in,out] pTemplate The template to be enriched.
	  * @param[in] pRegionOfInterest If supplied, a mask of the region of interest.
	  * @return Template */
	public Template LatentEnrich(RawImage pImage, Template pTemplate, RawImage pRegionOfInterest) throws FC3Exception, DICException { Template outTemplate = new Template(); SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3LatentEnrichImage(this, pImage, pTemplate, pRegionOfInterest, outTemplate)); return outTemplate; }
}
