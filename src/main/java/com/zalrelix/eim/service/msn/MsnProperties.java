package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertyConfig;

import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class MsnProperties extends PropertyConfig implements ConnectionSettings {

	public MsnProperties(final File file) {
		// defaultProperties() supplies the fallback values. The info check avoids building the log
		// string when MSN info logging is off.
		super(file, defaultProperties());
		if(EIMLogger.getLogger().canLogInfo(EIMLogger.Loc.MSN))
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, "Load properties: " + this);
	}

	private static Map defaultProperties() {
		final Map<Object, Object> props = new HashMap<Object, Object>();
		
		// socket/regular connection
		props.put("EIMMsnHostMain", "messenger.hotmail.com");
		// Ports are stored as Integer objects; the HTTP port is autoboxed.
		props.put("EIMMsnPortMain", Integer.valueOf(1863));

		//http connection
		props.put("EIMMsnHttpHost", "gateway.messenger.hotmail.com");
		props.put("EIMMsnHttpPort", 80); 
		props.put("EIMMsnHttpUserAgent", "MSMSGS");

		// Display picture limits: at least 4x4, with the preferred and the maximum size both
		// 96x96.
		props.put("EIMMsnCapsPictSizeMin", new Dimension(4, 4));
		props.put("EIMMsnCapsPictSizePref", new Dimension(96, 96));
		props.put("EIMMsnCapsPictSizeMax", new Dimension(96, 96));
		// Accepted picture formats are PNG and JPEG.
		props.put("EIMMsnCapsPictListFormat", new EIMTypePicture[] { EIMTypePicture.PNG, EIMTypePicture.JPEG });
		props.put("EIMMsnCapsPictSizeDataMax", Integer.valueOf(-1));
		props.put("EIMMsnCapsTextLengthMax", Integer.valueOf(400));

		try {
			// the sign-up page (its classes stay outside this build) and the Passport login
			props.put("EIMMsnUrlAccountCreate", new URL("https://signup.live.com/signup.aspx?rollrs=12&lic=1"));
			props.put("EIMMsnUrlLogin", new URL("https://login.live.com/login2.srf"));
		} catch(MalformedURLException x) {
			// The URLs are constants, so a malformed one is treated as a fatal setup error
			// rather than a checked exception.
			throw new ExceptionInInitializerError(x);
		}

		return props;
	}
}
