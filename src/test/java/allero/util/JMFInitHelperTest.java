/*
 * Checks JMFInitHelper.detect in two settings. In this JVM, where the capture library loads,
 * detection must register one camera and its crossbar inputs as dshow locators, and a second run
 * must add no duplicates. In a child JVM started through main with an empty library path,
 * detection must log the link failure and report zero devices. Log text is read only after an
 * empty invokeAndWait, so updates already queued on the Swing event thread are done first.
 */
package allero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.MediaLocator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Detection of capture devices. Needs the jmdshow stand-in on java.library.path.
 */
public class JMFInitHelperTest {

	@Test
	public void detectRegistersTheCameraAndItsCrossbarInputs() throws Exception {
		JTextArea log = new JTextArea();
		// The second run has no log area and must still succeed; the locator list below shows it
		// added no duplicates.
		assertTrue(JMFInitHelper.detect(log, 20000));
		assertTrue(JMFInitHelper.detect(null, 20000)); // a second run lists nothing twice

		List<String> locators = new ArrayList<String>();
		// getDeviceList(null) returns every registered device; only dshow ones are kept, so
		// devices of other protocols don't change the expected list.
		for (Object device : CaptureDeviceManager.getDeviceList(null)) {
			MediaLocator locator = ((CaptureDeviceInfo) device).getLocator();
			if ("dshow".equals(locator.getProtocol())) {
				locators.add(locator.toString());
			}
		}
		assertEquals("[dshow://0, dshow://0/0, dshow://0/1]", locators.toString());
		// Running an empty task with invokeAndWait lets event-queue work queued earlier finish
		// before the log is read.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertTrue(log.getText(), log.getText().contains("Video device 'dshow: Test Camera:0' added"));
	}

	/** Runs the detection in a JVM without the native library and returns what it showed. */
	public static void main(String[] args) throws Exception {
		JTextArea log = new JTextArea();
		JMFInitHelper.detect(log, 20000);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		// The LOG: prefix marks where the log starts in the child's output, which may also hold
		// other printed text.
		System.out.println("LOG:" + log.getText());
		// exit ends the child even if detection left threads running, so the parent's waitFor
		// returns.
		System.exit(0);
	}

	@Test
	public void detectWithoutNativeLibraryReportsInterfaceFailure() throws Exception {
		File empty = Files.createTempDirectory("nolib").toFile();
		// The child runs this class's main with the same classpath but a library path naming an
		// empty folder, so loading the native library fails; headless mode needs no display.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + empty, "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), JMFInitHelperTest.class.getName())
				.redirectErrorStream(true).start();
		// Stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
		// block the child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The whole output is the failure message if the exit code is not 0.
		assertEquals(out, 0, process.waitFor());
		// If LOG: is missing, indexOf gives -1 and substring throws.
		String log = out.substring(out.indexOf("LOG:"));
		assertTrue(log, log.contains("Detect 'DirectShow' Video interface failed: java.lang.UnsatisfiedLinkError"));
		assertTrue(log, log.contains("Finished detecting Video capture - 0 devices found"));
		empty.delete();
	}
}
