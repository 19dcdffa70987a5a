package com.bravira.afis.imagecontainer.generic;

import com.bravira.afis.imagecontainer.DICException;
import com.bravira.afis.imagecontainer.DICException.ErrorCode;
import com.bravira.afis.imagecontainer.PropertyAccess;
import com.bravira.afis.imagecontainer.PropertyType;
import com.bravira.afis.imagecontainer.internal.ISDKBase;
import com.bravira.afis.imagecontainer.internal.SDKInterface;
import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all bravira classes defining the basic common methods
 *  get/set property, property enumeration, etc.
 */
public abstract class HandleBase extends PointerType implements ISDKBase
{
	/**
	 * Stays null if the logger lookup in the static block fails.
	 */
	private static Logger LOG = null; 
	
	static
	{
		// Any Throwable from the logging lookup is swallowed, so loading this class never fails
		// because of logging.
		try { LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer"); } catch (Throwable e) { }
	}
	
	public HandleBase()
	{
	}

	/**
	 * Native functionality of JNA requires this function
	 */
	public HandleBase(Pointer lib) 
	{
        setPointer(lib);
    }

	/**
	 * Returns the native handle.
	 */
	public Pointer getHandle()
	{
		return this.getPointer();
	}

	/**
	 * This function is used by factory functions in order to reset 
	 *  the pointer to null and avoid the destructor handle being 
	 *  called
	 */
	public void reset()
	{
	    // After reset, close and finalize see a null pointer and do nothing, so this object no
	    // longer destroys the native handle. Ownership passes to whoever took the handle before
	    // the reset.
	    setPointer(Pointer.NULL);
	}
	
	/**
	 * If the object has been created via factory function,
	 *  this function must be called when the handle is no longer 
	 *  in use.
	 */
	@Override
	public void close() throws DICException
	{
        // A second close, or a close after reset, is a no-op because the pointer is cleared once
        // the handle is destroyed.
        if (this.getPointer() != Pointer.NULL)
        {
            // If the destroy call fails, GenerateException throws before the pointer is cleared.
            // The handle stays set and finalize will try to close it again.
            SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICDestroyHandle(new PointerByReference(this.getPointer())));
            setPointer(Pointer.NULL);
        }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void finalize() throws Throwable
	{
		// call manual destructor
		try 
		{
			// An unclosed handle is released when the object is collected. A closed or reset one
			// is skipped.
			this.close();
		}
		catch (Exception e) 
		{ 
			LOG.error("Exception caught in finalize function", e);
		}
        finally 
        {
        	super.finalize();
        }
	}

	/**@return Returns version number of BraviraImageContainer **/
	public String getVersion() throws DICException
	{
		return this.getProperty("Version");
	}

	/**Returns the value of the given ASCII property. (For example "Version")
	 *@param pszPropertyName Null terminated ASCII string. The name of the property whose value needs to be queried.
	 * @return Value of property
     */
	public String getProperty(String pszPropertyName) throws DICException
	{
		// Two-pass size probe. The first call passes an empty buffer and a size of 0. If the value
		// does not fit, the library answers ERROR_TEMPLATE_SIZE and writes the needed size into
		// size.
		byte[] pszPropertyValue = new byte[0];
		SDKInterface.size_tByReference size = new SDKInterface.size_tByReference();
		
		ErrorCode res = ErrorCode.fromInt(SDKWrapper.INSTANCE().DICGetPropertyA(this,
				pszPropertyName,
				pszPropertyValue,
				size).intValue());

		if(res == ErrorCode.ERROR_TEMPLATE_SIZE)
		{
			// Allocates exactly the reported size. For example, a reported size of 6 gives a
			// 6-byte buffer for the second call.
			pszPropertyValue = new byte[size.getValue().intValue()];
			
			res = ErrorCode.fromInt(SDKWrapper.INSTANCE().DICGetPropertyA(this,
					pszPropertyName,
					pszPropertyValue,
					size).intValue());
		}
		// Any code other than SUCCESS from whichever call ran last throws here. A SUCCESS on the
		// first call leaves the zero-length buffer, which converts to "".
		SDKWrapper.GenerateException(this, res);
		// The text ends at the first NUL byte or at the end of the buffer, whichever comes first.
		return Native.toString(pszPropertyValue);
	}
	
	/**
	 * Sets the value of the given property.
	 *@param pszPropertyName the name of the property.
	 *@param pszPropertyValue the new ASCII value of the property.
	 */	
	public void setProperty(String pszPropertyName, String pszPropertyValue) throws DICException
	{
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICSetPropertyA(this, pszPropertyName, pszPropertyValue));
	}

	/**
	 * Returns the value of a double property. (For example "ResolutionX")
	 * @param pszPropertyName Null terminated ASCII string. The name of the property whose value needs to be queried.
	 * @return double property value
	 */
	public double getPropertyDouble(String pszPropertyName) throws DICException
	{
		DoubleByReference proValue = new DoubleByReference();
		
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyDoubleA(this, pszPropertyName, proValue));
		// The value is only read after a success. A failure throws before this line.
		return proValue.getValue();
	}
	/**
	 * Sets the value of a given property.
	 * @param pszPropertyName the name of the property
	 * @param dPropertyValue the floating point value of the property
	 */
	public void setProperty(String pszPropertyName, double dPropertyValue) throws DICException
	{	
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICSetPropertyDoubleA(this, pszPropertyName, dPropertyValue));
	}
	
	/**
	 * Returns the value of a long property. (For example "Channels")
	 * @param pszPropertyName Property name
	 * @return long property value
	 */
	public long getPropertyLong(String pszPropertyName) throws DICException
	{
		LongByReference proValue = new LongByReference();
		
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyLongA(this, pszPropertyName, proValue));
		return proValue.getValue();
	}

	/**
	 * Sets the value of a given property.
	 * @param pszPropertyName the name of the property.
	 * @param lPropertyValue The long integer value of the property.
	 */
	public void setProperty(String pszPropertyName, long lPropertyValue) throws DICException
	{
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICSetPropertyLongA(this, pszPropertyName, lPropertyValue));
	}
		 
	/**
	 * Returns the value of a pointer property.
	 * @param pszPropertyName Null terminated ASCII string. The name of the property whose value needs to be queried.
	 * @return Pointer property value
	 */
	public Pointer getPropertyPointer(String pszPropertyName) throws DICException
	{
		PointerByReference proValue = new PointerByReference();
		
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyPointerA(this, pszPropertyName, proValue));
		return proValue.getValue();
	}
	
	/**
	 * Sets the value of a pointer property.
	 * @param pszPropertyName the name of the property.
	 * @param pProperty Pointer to the memory location where he value is stored. 
	 * This pointer must be valid until the property type is reset.
	 */
	public void setPropertyPointerA(String pszPropertyName, Pointer pProperty) throws DICException
	{
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICSetPropertyPointerA(this, pszPropertyName, pProperty));
	}
	
	/**Returns the type of the given ASCII property. (For example "Version")
	 *@param pszPropertyName: Null terminated ASCII string. The name of the property whose type needs to be queried.
	 * @return Property type
	 */
	public PropertyType getPropertyType(String pszPropertyName) throws DICException
	{
		IntByReference proType = new IntByReference();
        SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyTypeA(this, pszPropertyName, proType));
        // The native int is mapped through PropertyType.fromValue.
        return PropertyType.fromValue(proType.getValue());
	}

	/**
	 * @param pszPropertyName: Null terminated ASCII string. The name of the property whose access needs to be queried.
	 * @return Property access
	 */
	public PropertyAccess getPropertyAccess(String pszPropertyName) throws DICException
	{
		IntByReference propAccess = new IntByReference();

		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyAccessA(this, pszPropertyName, propAccess));
		// The native int is mapped through PropertyAccess.fromValue.
		return PropertyAccess.fromValue(propAccess.getValue());
	}

	/**
	 * Retrieves the minimum and maximum values of a long property. E.g. ResolutionX or ResolutionY.
	 * @param pszPropertyName Null terminated ASCII string. The name of the property whose range needs to be queried.
	 */
	public void getPropertyRange(String pszPropertyName, LongByReference lMin, LongByReference lMax) throws DICException
	{
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyRangeLongA(this, pszPropertyName, lMin, lMax));
	}
	
	/**
	 * Retrieves the minimum and maximum values of a double property. E.g. ResolutionX or ResolutionY.
	 * @param pszPropertyName Null terminated ASCII string. The name of the property whose range needs to be queried.
	 */
	public void getPropertyRange(String pszPropertyName, DoubleByReference dMin, DoubleByReference dMax) throws DICException
	{
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyRangeDoubleA(this, pszPropertyName, dMin, dMax));
	}

	/**Retrieves all properties for a given BraviraImageContainer handle.
	 * @return Properties List
	 */
	public List<String> getProperties() throws DICException
	{
		List<String> names = new ArrayList<String>();
		byte[] pszPropertyName = new byte[0];
		SDKInterface.size_tByReference size = new SDKInterface.size_tByReference();
		
		// Same size probe as getProperty, applied to the first property name of the enumeration.
		ErrorCode res = ErrorCode.fromInt(SDKWrapper.INSTANCE().DICPropertyEnumerateFirstA(this, pszPropertyName, size).intValue());
		
		if (res == ErrorCode.ERROR_TEMPLATE_SIZE)
		{
			pszPropertyName = new byte[size.getValue().intValue()];
            SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICPropertyEnumerateFirstA(this, pszPropertyName, size));
		}
		else
			SDKWrapper.GenerateException(this, res);
		
		// A failure of the first call has thrown. The loop ends only when the library reports a
		// size of 0, not on an error code. If the first call reports 0, the list is empty.
		while (size.getValue().intValue() != 0)
		{
			// Each name is copied into the list before the next call overwrites the reused buffer.
			names.add(Native.toString(pszPropertyName));
			res = ErrorCode.fromInt(SDKWrapper.INSTANCE().DICPropertyEnumerateNextA(this, pszPropertyName, size).intValue());
						
			if (res == ErrorCode.ERROR_TEMPLATE_SIZE)
			{
				// The buffer is reallocated only when the next name does not fit. Otherwise the
				// previous, possibly larger, buffer is reused.
				pszPropertyName = new byte[size.getValue().intValue()];
                SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICPropertyEnumerateNextA(this, pszPropertyName, size));
			}
		}
		
		return names;
	}
	
	/**Returns possible values of property that are valid indexed from (0) to (n-1). (For example "Version")
	 *@param pszPropertyName Null terminated ASCII string. The name of the property whose values need to be queried.
	 * @return Property Value Enumeration data
	 */
	public List<String> getProperties(String pszPropertyName) throws DICException
	{
		List<String> values = new ArrayList<String>();
		byte[] pszPropertyValue = new byte[0];
		SDKInterface.size_tByReference size = new SDKInterface.size_tByReference();

		// Same probe and loop as getProperties(), but over the allowed values of one property.
		ErrorCode res = ErrorCode.fromInt(SDKWrapper.INSTANCE().DICGetPropertyValueEnumerateFirstA(this, pszPropertyName, pszPropertyValue, size).intValue());

		if (res == ErrorCode.ERROR_TEMPLATE_SIZE)
		{
			pszPropertyValue = new byte[size.getValue().intValue()];
            SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyValueEnumerateFirstA(this, pszPropertyName, pszPropertyValue, size));
		}
		else
			SDKWrapper.GenerateException(this, res);

		while (size.getValue().intValue() != 0)
		{
			values.add(Native.toString(pszPropertyValue));
			// The Next call gets no property name, so the library has to keep the property from
			// the First call as state between calls.
			res = ErrorCode.fromInt(SDKWrapper.INSTANCE().DICGetPropertyValueEnumerateNextA(this, pszPropertyValue, size).intValue());

			if (res == ErrorCode.ERROR_TEMPLATE_SIZE)
			{
				pszPropertyValue = new byte[size.getValue().intValue()];
                SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICGetPropertyValueEnumerateNextA(this, pszPropertyValue, size));
			}
		}

		return values;
	}
}
