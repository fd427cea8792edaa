/*
 * Keeps a registry of bitmap formats keyed by string ID, plus per-driver maps from device-name
 * keys to test settings that hold format IDs and two flags. addDevice and disableDevice fill the
 * per-driver maps. getFormats, testAllIfFailed and stopWhenFound first resolve a device name to a
 * registered key, then read that entry. The *Default variants skip matching and use the fixed
 * "default" key. Format IDs are looked up in the registry only when read, so formats may be added
 * before or after devices.
 */
package com.sun.media.vfw;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class KVFWFormats
{
	/**
	 * Insertion-ordered, so getAllFormats returns formats in the order they were added.
	 */
	private Map<String, BitMapInfo> formats = new LinkedHashMap<String, BitMapInfo>();
	/**
	 * Maps driver to (device key or "default" to settings); a driver's inner map is created on its
	 * first addDevice or disableDevice.
	 */
	private Map<String, Map<String, KCameraTestInfo>> testOrders = new Hashtable<String, Map<String, KCameraTestInfo>>();

	/**
	 * Stays null until the first addDriverToOrder, so getDriverOrder can return null.
	 */
	private List<String> driverOrder = null;

	private static final String STR_ORDER_DEFAULT = "default";

	public KVFWFormats()
	{

	}

	public KVFWFormats( List<BitMapInfo> formats )
	{
		this();
		// An empty list or a null first element leaves the registry empty; a null at a later index
		// is still stored.
		if( formats.size() < 1 || formats.get( 0 ) == null )
			return;
		for( int cntr = 0; cntr < formats.size(); cntr++ )
		{
			// Keys are list indexes as strings, e.g. the third element is stored under "2".
			this.formats.put( cntr + "", formats.get( cntr ) );
		}
	}

	public void addFormat( String strID, BitMapInfo bitMapInfo )
	{
		// A repeated ID replaces the earlier format with only a warning.
		if( formats.put( strID, bitMapInfo ) != null )
		{
			System.err.println( "Overwritten device:" + strID );
		}
	}

	public boolean isEmpty()
	{
		return formats.isEmpty();
	}

	public void addDriverToOrder( String driverClass )
	{
		if( driverOrder == null )
		{
			driverOrder = new Vector<String>();
		}
		// Duplicates are skipped, so each driver class appears at most once.
		if( !driverOrder.contains( driverClass ) )
			driverOrder.add( driverClass );
	}

	public void removeDriverFromOrder( String driverClass )
	{
		if( driverOrder != null )
			driverOrder.remove( driverClass );
	}

	public void removeTestDriver( String driver )
	{
		testOrders.remove( driver );
	}

	public List<String> getDriverOrder()
	{
		return driverOrder;
	}

	public void addDevice( String driver, String strCamName,
			String[] strFormatIDs, boolean testAllIfFailed, boolean stopWhenFound )
	{
		Map<String, KCameraTestInfo> driverMap = testOrders.get( driver );
		if( driverMap == null )
		{
			driverMap = new Hashtable<String, KCameraTestInfo>();
			testOrders.put( driver, driverMap );
		}
		// Re-adding the same name replaces its old settings with only a warning.
		if( driverMap.put( strCamName, new KCameraTestInfo( strFormatIDs,
				testAllIfFailed, stopWhenFound ) ) != null )
		{
			System.err.println( "Overwritten device:" + strCamName );
		}
	}

	public void disableDevice( String driver, String strCamName )
	{
		Map<String, KCameraTestInfo> driverMap = testOrders.get( driver );
		if( driverMap == null )
		{
			driverMap = new Hashtable<String, KCameraTestInfo>();
			testOrders.put( driver, driverMap );
		}
		// Disabled entries have null IDs and both flags false, so getFormats returns an empty
		// list, not null, and both flag queries return false.
		driverMap.put( strCamName, new KCameraTestInfo() );
	}

	/** Returns the first registered device key that occurs as a pattern in the device name. */
	private String getExactKey( String strDriver, String strDevice )
	{
		if( strDriver == null || strDevice == null )
			return null;

		Map<String, KCameraTestInfo> driverMap = testOrders.get( strDriver );
		if( driverMap == null )
			return null;
		// Hashtable iteration order is unspecified, so when several keys match, which one is
		// returned is not defined; "default" is tested like any key.
		Iterator<String> it = driverMap.keySet().iterator();
		while( it.hasNext() )
		{
			String strKey = it.next();
			// Keys act as regular expressions, not literal text; e.g. key "Cam" matches device
			// "USB Cam 2".
			if( strDevice.matches( ".*" + strKey + ".*" ) )
				return strKey;
		}
		return null;
	}

	public List<BitMapInfo> getFormats( String driver, String strCamName )
	{
		return getFormatsExact( driver, getExactKey( driver, strCamName ) );
	}

	public List<BitMapInfo> getDefaultFormats( String driver )
	{
		return getFormatsExact( driver, STR_ORDER_DEFAULT );
	}

	public List<BitMapInfo> getAllFormats()
	{
		// Returns null, not an empty list, when nothing is registered.
		if( formats.isEmpty() )
			return null;
		List<BitMapInfo> formatsList = new Vector<BitMapInfo>();
		Iterator<String> it = formats.keySet().iterator();
		while( it.hasNext() )
		{
			formatsList.add( formats.get( it.next() ) );
		}
		return formatsList;
	}

	private List<BitMapInfo> getFormatsExact( String driver, String strKey )
	{
		// Null means no entry; an empty list means a disabled entry.
		if( driver == null || strKey == null )
			return null;
		Map<String, KCameraTestInfo> driverMap = testOrders.get( driver );
		if( driverMap == null )
			return null;
		KCameraTestInfo camInfo = driverMap.get( strKey );
		if( camInfo == null )
			return null;
		String[] strFormatIDs = camInfo.strFormatIDs;
		if( strFormatIDs == null )
		{
			// This list is immutable, so callers cannot add to it.
			return Collections.emptyList();
		}
		List<BitMapInfo> formatsList = new Vector<BitMapInfo>();
		for( int cntr = 0; cntr < strFormatIDs.length; cntr++ )
		{
			// Unknown IDs are reported and skipped, so the result can be shorter than
			// strFormatIDs.
			BitMapInfo bmi = formats.get( strFormatIDs[cntr] );
			if( bmi != null )
				formatsList.add( bmi );
			else
				System.err.println( "Format not found: " + strFormatIDs[cntr] );
		}
		return formatsList;
	}

	public boolean testAllIfFailed( String driver, String strCamName )
	{
		return testAllIfFailedInt( driver, getExactKey( driver, strCamName ) );
	}

	public boolean testAllIfFailedDefault( String driver )
	{
		return testAllIfFailedInt( driver, STR_ORDER_DEFAULT );
	}

	public boolean stopWhenFound( String driver, String strCamName )
	{
		return stopWhenFoundInt( driver, getExactKey( driver, strCamName ) );
	}

	public boolean stopWhenFoundDefault( String driver )
	{
		return stopWhenFoundInt( driver, STR_ORDER_DEFAULT );
	}

	private boolean testAllIfFailedInt( String driver, String strKey )
	{
		// A device that matched no key yields false, like an absent entry.
		if( strKey == null )
			return false;
		Map<String, KCameraTestInfo> driverMap = testOrders.get( driver );
		if( driverMap == null )
			return false;
		KCameraTestInfo camInfo = driverMap.get( strKey );
		if( camInfo != null )
			return camInfo.testAllIfFailed;
		return false;
	}

	private boolean stopWhenFoundInt( String driver, String strKey )
	{
		if( strKey == null )
			return false;
		Map<String, KCameraTestInfo> driverMap = testOrders.get( driver );
		if( driverMap == null )
			return false;
		KCameraTestInfo camInfo = driverMap.get( strKey );
		if( camInfo != null )
			return camInfo.stopWhenFound;
		return false;
	}

	/**
	 * Settings for one device key; the no-argument form is the disabled state.
	 */
	private class KCameraTestInfo
	{
		private boolean testAllIfFailed = false;
		private boolean stopWhenFound = false;
		private String[] strFormatIDs = null;

		public KCameraTestInfo()
		{
		}

		public KCameraTestInfo( String[] strFormatIDs, boolean testAllIfFailed,
				boolean stopWhenFound )
		{
			this.strFormatIDs = strFormatIDs;
			this.testAllIfFailed = testAllIfFailed;
			this.stopWhenFound = stopWhenFound;
		}
	}
}
