package com.bravira.afis.fingercode3;

import com.bravira.afis.fingercode3.generic.HandleBase;
import com.bravira.afis.fingercode3.internal.SDKInterface;
import com.bravira.afis.fingercode3.internal.SDKWrapper;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * @brief The main template class
  */
@SuppressWarnings("deprecation")
public class Template extends HandleBase {
	/**
	 * Stays null when the logger lookup throws.
	 */
	private static Logger LOG;
	static {
		LOG = null;
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.fingercode3");
		}
		catch(Throwable e) { }
	}
	/** Determines the finger position (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000). */
	public int getFingerPosition() throws FC3Exception {
		// intValue keeps only the low 32 bits of the native long.
		return getPropertyLong("FingerPosition").intValue();
	}
	/** Determines the finger position (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000). */
	public void setFingerPosition(int val) throws FC3Exception {
		setProperty("FingerPosition", new NativeLong(val));
	}
	/** Determines the finger position in group style, like e.g. the little
	  * finger of the right hand. */
	public int getFingerPositionSet() throws FC3Exception {
		return getPropertyLong("FingerPositionSet").intValue();
	}
	/** Determines the finger position in group style, like e.g. the little
	  * finger of the right hand. */
	public void setFingerPositionSet(int val) throws FC3Exception {
		setProperty("FingerPositionSet", new NativeLong(val));
	}
	/** Determines the impression type (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000). */
	public int getImpressionType() throws FC3Exception {
		return getPropertyLong("ImpressionType").intValue();
	}
	/** Determines the impression type (according to standard values,
	  * as e.g. specified in ANSI/NIST ITL 1-2000). */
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
	/** Quality of the encoded template. */
	public double getQuality() throws FC3Exception {
		// Read as a double, unlike the other numeric properties, which are read as native longs.
		return getPropertyDouble("Quality");
	}
	/** The encoding type used. */
	public int getCodingType() throws FC3Exception {
		return getPropertyLong("CodingType").intValue();
	}
	/** Deprecated. */
	@Deprecated
	public SubFormats getSubformat() throws FC3Exception {
		// Unknown strings come back as Default.
		return SubFormats.fromValue(getProperty("Subformat"));
	}
	/** Deprecated. */
	public void setSubformat(SubFormats val) throws FC3Exception {
		// A null argument throws NullPointerException before the property is set.
		setProperty("Subformat", val.getValue());
	}
	/** Tells if the template (still) contains shape data. */
	public boolean getHasShapeData() throws FC3Exception {
		// Only exactly 1 means the template holds shape data. Any other value reads as false.
		return (1 == getPropertyLong("HasShapeData").intValue());
	}
	/** Data holding the representation of the template. */
	public byte[] getData() throws FC3Exception {
		// This reads the Data property as a blob. GetData instead calls the native template-data
		// function and grows its buffer until the size fits.
		return getPropertyBlob("Data");
	}
	/** Data holding the representation of the template. */
	public void setData(byte[] val) throws FC3Exception {
		// This sets the raw bytes through the property without a format. SetData passes the format
		// together with the data.
		setProperty("Data", val);
	}
	/** Determines the constraint minimum minutiae count of the latent template. */
	public int getMinutiaeMinCount() throws FC3Exception {
		return getPropertyLong("MinutiaeMinCount").intValue();
	}
	/** Determines the constraint minimum minutiae count of the latent template. */
	public void setMinutiaeMinCount(int val) throws FC3Exception {
		setProperty("MinutiaeMinCount", new NativeLong(val));
	}
	/** Determines the constraint maximum minutiae count of the latent template. */
	public int getMinutiaeMaxCount() throws FC3Exception {
		return getPropertyLong("MinutiaeMaxCount").intValue();
	}
	/** Determines the constraint maximum minutiae count of the latent template. */
	public void setMinutiaeMaxCount(int val) throws FC3Exception {
		setProperty("MinutiaeMaxCount", new NativeLong(val));
	}
	/** Determines if the minutiae should be sorted. 0 disable sorting, 1 enable
	  * sorting. */
	public int getMinutiaeSort() throws FC3Exception {
		return getPropertyLong("MinutiaeSort").intValue();
	}
	/** Determines if the minutiae should be sorted. 0 disable sorting, 1 enable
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
	/** Template format. */
	public TemplateFormat getFormat() throws FC3Exception {
		// An unrecognised format string reads back as Bravira.
		return TemplateFormat.fromValue(getProperty("Format"));
	}
	/** Template format. */
	public void setFormat(TemplateFormat val) throws FC3Exception {
		setProperty("Format", val.getValue());
	}
	/** Constructor that creates a new instance.
	  * @brief Constructor that creates a new instance. */
	public Template() throws FC3Exception { PointerByReference outHandle = new PointerByReference(); SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().FC3CreateTemplate(outHandle)); setPointer(outHandle.getValue()); }
	/** Constructor that creates a new instance using an existing handle.
	  * @brief Constructor that creates a new instance using an existing handle. */
	public Template(Pointer hInstance) throws FC3Exception { super(hInstance); }
	/** This function reads the templates data property and returns it as a byte array.
	  * @brief This function reads the templates data property and returns it as a byte array. */
	public byte[] GetData() throws FC3Exception { byte[] outData = null; SDKInterface.size_tByReference inOutDataSize = new SDKInterface.size_tByReference(); FC3Exception.ErrorCode retVal; do { retVal = FC3Exception.ErrorCode.fromInt(SDKWrapper.INSTANCE().FC3GetTemplateData(this, outData, inOutDataSize).intValue()); if (retVal == FC3Exception.ErrorCode.ERROR_TEMPLATE_SIZE) { outData = new byte[inOutDataSize.getValue().intValue()]; } } while(retVal == FC3Exception.ErrorCode.ERROR_TEMPLATE_SIZE); SDKWrapper.GenerateException(null, retVal); return outData; }
	/** Copies the data to a property.
	  * @brief Copies the data to a property. */
	public void SetData(byte[] pData, TemplateFormat nFormat) throws FC3Exception { SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3SetTemplateData(this, pData, new SDKInterface.size_t(pData.length), nFormat.getValue())); }
}
