/*
 * Bridges device-detection events to an optional listener. Action notifications of type 1 are
 * logged through JMFLoggerDetect before being passed on, and logged events are forwarded as type 0
 * for key uids or type 2 for the rest. Custom message text is looked up through an optional text
 * provider, and the superclass is told at construction whether a listener exists.
 */
package allero.util;

import com.sun.media.protocol.detect.IJMFNotify;
import com.sun.media.protocol.detect.JMFLoggerDetect;
import com.sun.media.protocol.detect.JMFNotifyLog;
import com.sun.media.vfw.IJMFDetectNotify;

import java.util.Date;

final class JMFDetectNotifyWrapper extends JMFNotifyLog {

		private final IJMFProviderText providerText;
		private final IJMFDetectNotify listenerOrg;
		
		JMFDetectNotifyWrapper(IJMFDetectNotify listenerOrg, IJMFProviderText providerText){
			// The superclass receives only whether a listener is present, not the listener itself.
			super(null != listenerOrg);
			this.listenerOrg = listenerOrg;
			this.providerText = providerText;
		}
		
		private final void log(int type, Object obj){
			// Only type 1 carries an action to match; any other type just logs a warning.
			if(type == 1){
				if(IJMFDetectNotify.ACTION_STARTED.equals(obj)){
					JMFLoggerDetect.traceInfo( "========= " + new Date() + " =========" );					
					JMFLoggerDetect.traceInfo( "-> Started" );
				}else if(IJMFDetectNotify.ACTION_STOPPED.equals(obj)){
					JMFLoggerDetect.traceInfo( "<- Stoppped" );
				}else if(IJMFDetectNotify.ACTION_CANCELED.equals(obj)){					
					JMFLoggerDetect.traceInfo( "<- Cancel" );
				}else if(IJMFDetectNotify.ACTION_WORKING.equals(obj)){
					JMFLoggerDetect.traceInfo( "..." );
				}else{
					JMFLoggerDetect.traceWarn( "Unknown notification action: " + obj );					
				}
			}else{				
				JMFLoggerDetect.traceWarn("Unknown notification type: " + type);
			}
		}
		
		@Override
		protected String getTextCustom(IJMFNotify.Uid uid) {
			String text = null;
			// Returns null when there is no provider, the uid has no string, or the provider has
			// no text for it.
			if(null != providerText && null != uid.getUidString()){
				text = providerText.getString(uid.getUidString());
				if(null == text){
					JMFLoggerDetect.traceWarn("Cannot find string: " + uid + " with locale uid " + uid.getUidString());
				}
			}
			return text;
		}
		
		final void notify(int type, Object obj){
			// Logging runs before forwarding, so the trace is written even when the listener is
			// null.
			log(type, obj);
			if(null != listenerOrg){
				listenerOrg.notify(type, obj);
			}
		}

		@Override
		public boolean logEventAdd(IJMFNotify.Uid uid, String text) {
			if(null != listenerOrg){
				// For example, CError is forwarded as type 0, and any uid missing from the switch
				// as type 2.
				int type = shouldNotify(uid)?0:2;
				listenerOrg.notify(type, text);				
			}
			// Returns true whether or not a listener was present.
			return true;
		}

		final static boolean shouldNotify(IJMFNotify.Uid uid) {
			boolean result;
			switch(uid){
			case CStart:
			case CStop:
			case CInterfaceFound:   
			case CInterfaceFailed: 
			case CDeviceFound  :   
			case CDeviceQuering :   
			case CDeviceAdd:		
			case CDeviceFailed:   
			case CDeviceNotavailable:     
			case CDeviceFailedNoFormats:   
			case CErrorCommit:   
			case CError:                                    
			{
				result =  true;
			}break;
			default:
				result =  false;
			}
			return result;
		}
	
}
