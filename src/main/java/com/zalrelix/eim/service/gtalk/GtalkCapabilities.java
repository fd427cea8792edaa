/*
 * Supplies the default GTALK service settings and passes them, with a backing file, to the
 * XmppSettings superclass. A fresh defaults map is built on each construction. getPictureTypes
 * reads the picture list back through the superclass's getPictures, using the same key that the
 * defaults store it under.
 */
package com.zalrelix.eim.service.gtalk;

import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.service.xmpp.XmppSettings;

import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class GtalkCapabilities extends XmppSettings implements GtalkSettings {

	/**
	 * getSizeLimits returns this static array as is, so a caller that writes into it changes the
	 * result for every instance.
	 */
	private static final int[] DEFAULT_CAPS_INDEXES = { 0, 1, 2 };

	/**
	 * Stored in the defaults under the picture-format key, and read back from there by
	 * getPictureTypes.
	 */
	private static final EIMTypePicture[] PICTURE_TYPES = {
		EIMTypePicture.PNG,
		EIMTypePicture.JPEG,
		EIMTypePicture.GIF,
		EIMTypePicture.GIF_ANIMATED
	};
	
	public GtalkCapabilities(File source) {
		super(source, defaultSettings());
	}

	private static final Map defaultSettings() {
		Map result = new HashMap();
		
		result.put(PORT_KEY, 5222);
		result.put(HOST_KEY, "gmail.com");
		result.put(CAPS_PICT_SIZE_MIN_KEY, new Dimension(16, 16));
		result.put(CAPS_PICT_SIZE_MAX_KEY, new Dimension(96, 96));
		result.put(CAPS_PICT_SIZE_DATA_MAX_KEY, 8191);
		result.put(CAPS_PICT_LIST_FORMAT_KEY, PICTURE_TYPES);
		result.put(CAPS_TEXT_LENGTH_MAX_KEY, 512);
		result.put(FILE_TRANSFER_MAX_KEY, 10);
		
		// The URL literal is fixed, so the catch only turns the checked MalformedURLException into
		// an unchecked error.
		try {
			result.put(ACCOUNT_CREATE_URL_KEY, new URL("https://mail.google.com/mail/signup"));
		} catch (MalformedURLException e) {
			throw new ExceptionInInitializerError(e);
		}
		result.put(ACCOUNT_CREATE_USER_AGENT_KEY, "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Trident/4.0; InfoPath.2; .NET CLR 2.0.50727)");
		return result;
	}
	
	@Override
	public int[] getSizeLimits() {
		return DEFAULT_CAPS_INDEXES;
	}

	@Override
	public EIMTypePicture[] getPictureTypes() {
		return getPictures(CAPS_PICT_LIST_FORMAT_KEY);
	}

}
