package com.zalrelix.eim.util;

import com.zalrelix.eim.model.picture.EIMTypePicture;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;

/**
 * Properties source.
 * 
 */
public interface PropertySource {
	/**
	 * Get string property.
	 * <br>
	 * @param id property id
	 * @return property string
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property not string
	 */
	public String getString(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Get boolean property.
	 * <br>
	 * @param id property id
	 * @return property boolean
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property not boolean
	 */
	public boolean getBoolean(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Get byte property.
	 * <br>
	 * @param id property id
	 * @return property byte
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property not byte
	 */
	public byte getByte(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Get int property.
	 * <br>
	 * @param id property id
	 * @return property int
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property not int
	 */
	public int getInt(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Get long property.
	 * <br>
	 * @param id property id
	 * @return property long
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property not long
	 */
	public long getLong(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Parse file property or URL to file and get it.
	 * File may have syntax like: file:/path/name
	 * <br>
	 * @param id property id
	 * @return property file
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property not file or URL.
	 */
	public File getFile(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Get url property. URL may have syntax like: file:/path/name
	 * <br>
	 * @param id property id
	 * @return property url
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property not url or if not string, witch
	 *             not converted to url
	 */
	public URL getUrl(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Get url array property. URL may have syntax like:
	 * file:/path/name
	 * <br>
	 * @param id property id
	 * @return property urls
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property not url or if not string array,
	 *             witch not converted to url array
	 */
	public URL[] getUrls(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Get dimension property.
	 * 
	 * <br>
	 * @param id property id
	 * @return dimension property
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if cannot convert property to dimension
	 */
	public Dimension getDimension(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Get strings property. String should separated by comma.
	 * 
	 * <br>
	 * @param id property id
	 * @return string array
	 * @throws IllegalArgumentException if property not found
	 * @throws ClassCastException if property cannot be converted to string
	 *             array
	 */
	public String[] getStrings(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Reads the property as a picture array. It declares the same exceptions as the other getters
	 * for a missing or mistyped property.
	 */
	public EIMTypePicture[] getPictures(String id) throws IllegalArgumentException,ClassCastException;
	
	/**
	 * Unlike the other getters, this declares no exceptions for a missing or mistyped property.
	 */
	public Color getColor(String id);
}
