package allero.util;

import com.zalrelix.dev.JMFLogger;
import com.sun.media.vfw.IJMFDetectNotify;

import java.awt.Component;
import java.awt.TextArea;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 *    JMF video sources detection helper.
 *    Provides static methods to run the detection of available devices,
 *    optionally waiting for it to finish and tracing messages to a text component.
 * 
 */
public final class JMFInitHelper extends KJMFInit {

	/**
	 * Volatile because run() sets it while waitUntilDone polls it from the waiting thread.
	 * No initializer: it would run after super(...) has started the detection thread and could
	 * reset a done already set.
	 */
	private volatile boolean done;

    /**
     *    Custom options.
     *
     * @param tempDir	path for temporary storage.
     * @param setAllowCapture - is offering capture devices.
     * @param setAllowSave - is offering save devices.
     * @param notifyListener - notification notifyListener.
     * @param formatsFileName file name for formats storage.
     */
	private JMFInitHelper(String tempDir, Boolean setAllowCapture, Boolean setAllowSave,
			IJMFDetectNotify notifyListener, 
			String formatsFileName) {
		// Falls back to "formats.xml" when no formats file name is given.
		super(tempDir, setAllowCapture, setAllowSave
				,notifyListener
				,null
				,null != formatsFileName?formatsFileName:"formats.xml"
				);
	}

	/**
	 * Polls every 500 ms, so a timeout can overrun by up to one pause. Interrupts are swallowed
	 * and the loop keeps waiting. On timeout it logs, sends a type 0 message, cancels and returns
	 * false.
	 */
	private boolean waitUntilDone(long timeoutWaitMax, IJMFDetectNotify notifyListener) {
		long startTime = System.currentTimeMillis();
		long spentTime = 0;
		while(!done && spentTime < timeoutWaitMax){
			try {
				// Artificial pause
				Thread.sleep(500);
			} catch (InterruptedException ie) {
			}
			spentTime = System.currentTimeMillis() - startTime;
		}

		if(!done){
			// Integer division, so 1500 ms prints as "1 s".
			String msg = "Aborting detection! It takes more than " + timeoutWaitMax/1000 +" s";
			JMFLogger.getLogger().traceErr(JMFLogger.Loc.GLOBAL,msg, false);
			if(null != notifyListener){
				notifyListener.notify(0, msg);
			}
			super.cancel();
			return false;
		}

		return true;
	}

	public void run() {
		try{
			// Throwable is caught so that done is still set and a waiter does not sit out the full
			// timeout; done therefore does not mean success.
			super.run();
		}catch(Throwable e){
			JMFLogger.getLogger().traceErr(JMFLogger.Loc.GLOBAL,e);
		}
		done = true;
	}

	/**
	 * Notification notifyListener for text field.
	 *
	 */
	private static class GuiListener implements IJMFDetectNotify {
		private final Component textBox;
		public GuiListener(
				Component textBox	// for error messages
				) {
			this.textBox = textBox;
		}
		public void notify(int type, Object obj) {
			// Type 1 action notifications and non-String payloads are not shown.
			if ((type == 0 || type == 2) && obj instanceof String){
				message((String)obj+"\n");
			}
		}
		private void message(final String msg) {
			if(null != textBox){
				Runnable runnable = new Runnable() {
					public void run() {
						if (textBox instanceof JTextArea) {
							((JTextArea) textBox).append(msg);
						} else if (textBox instanceof TextArea) {
							((TextArea) textBox).append(msg);
						} else {
							JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, "Unknown component!",false);
						}
					}
				};
				// Swing components must be changed on the event dispatch thread.
				SwingUtilities.invokeLater(runnable); 
			}
		}
	}

	/**
	 * Run detection of available devices.
	 * Blocks or not current Thread depending on parameter.
	 * Support for logging. User friendly style.
	 * 
	 * @param tempDir   path for temporary storage.
	 * @param setAllowCapture - is offering capture devices.
	 * @param setAllowSave - is offering save devices.
	 * @param formatsFileName - file name to store formats for multiple runs.
	 * @param traceComponent - trace component, i.e. display messages, could be null
	 * @param timeoutWaitMax in which to wait. 0, -1 - no wait
	 * 
	 * @return true if done and false if done by timeout
	 */
	public static boolean detect(String tempDir, Boolean setAllowCapture, Boolean setAllowSave, 
			String formatsFileName, 
			Component traceComponent, 
			long timeoutWaitMax) {
		IJMFDetectNotify listener = null;
		if(null != traceComponent){
			listener = new GuiListener(traceComponent);
		}		
		JMFInitHelper module = new JMFInitHelper(tempDir, setAllowCapture, setAllowSave, listener, formatsFileName);
		// A zero or negative timeout returns true at once, so true then does not mean detection
		// has finished.
		if(timeoutWaitMax > 0){
			return module.waitUntilDone(timeoutWaitMax, listener);
		}else{
			return true;
		}
	}

	/**
	 * Run detection of available devices.
	 * Blocks or not current Thread depending on parameter.
	 * Support for logging. User friendly style.
	 * It kind of static factory.
	 * 
	 * @param traceComponent - trace component, i.e. display messages, could be null
	 * @param timeoutWaitMax in which to wait. 0, -1 - no wait
	 * 
	 * @return true if done and false if done by timeout
	 */
	public static boolean detect(Component traceComponent, long timeoutWaitMax) {
		return detect(null, null, null, null, traceComponent, timeoutWaitMax);
	}

	/**
	 * Run detection of available devices.
	 * Non blocks current Thread.
	 * Support for user friendly logging.
	 * It kind of static factory.
	 * 
	 * @param traceComponent - trace component, i.e. display messages, could be null
	 */
	public static boolean detectNoBlocking(Component traceComponent) {
		return detect(null, null, null, null, traceComponent, -1);
	}

	
}
