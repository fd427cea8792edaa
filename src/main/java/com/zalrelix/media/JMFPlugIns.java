package com.zalrelix.media;

import com.sun.media.MimeManager;
import com.zalrelix.media.codec.audio.amr.AmrPacketizer;
import com.zalrelix.media.effects.EffectDrawImage;
import com.zalrelix.media.effects.EffectDrawText;
import com.zalrelix.media.multiplexer.AMRRTPSyncBufferMux;
import com.zalrelix.media.parser.audio.AmrParser;
import com.zalrelix.media.renderer.video.SwingRenderer;

import java.util.Vector;

import javax.media.Effect;
import javax.media.Format;
import javax.media.PackageManager;
import javax.media.PlugInManager;

/**
 * Registers the project's JMF plug-ins with JMF for this process only (nothing is committed to a
 * registry file).
 */
public final class JMFPlugIns {

	private static boolean rtspRegistered = false;

	private JMFPlugIns() {
	}

	/**
	 * What the RTSP server needs to stream AMR files: the "amr" file type, the AMR parser, the AMR
	 * RTP packetizer and the AMR/RTP multiplexer. Calling it again does nothing.
	 */
	public static synchronized void registerRtsp() {
		if (rtspRegistered)
			return;
		MimeManager.addMimeType("amr", "audio/amr");
		AmrParser parser = new AmrParser();
		PlugInManager.addPlugIn(AmrParser.class.getName(), parser.getSupportedInputContentDescriptors(),
				new Format[0], PlugInManager.DEMULTIPLEXER);
		AmrPacketizer packetizer = new AmrPacketizer();
		PlugInManager.addPlugIn(AmrPacketizer.class.getName(), packetizer.getSupportedInputFormats(),
				packetizer.getSupportedOutputFormats(null), PlugInManager.CODEC);
		AMRRTPSyncBufferMux mux = new AMRRTPSyncBufferMux();
		PlugInManager.addPlugIn(AMRRTPSyncBufferMux.class.getName(), mux.getSupportedInputFormats(),
				mux.getSupportedOutputContentDescriptors(null), PlugInManager.MULTIPLEXER);
		rtspRegistered = true;
	}

	private static boolean captureRegistered = false;

	/**
	 * What capture needs: the com.zalrelix protocol prefix (JMF then finds
	 * com.zalrelix.media.protocol.dshow.DataSource for dshow:// locators), the Swing renderer and
	 * the drawing effects. The capture devices are added by the detection (allero.util.KJMFInit).
	 * Calling it again does nothing.
	 */
	public static synchronized void registerCapture() {
		if (captureRegistered)
			return;
		Vector<String> prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("com.zalrelix")) {
			prefixes.add("com.zalrelix");
			PackageManager.setProtocolPrefixList(prefixes);
		}
		SwingRenderer renderer = new SwingRenderer();
		PlugInManager.addPlugIn(renderer.getClass().getName(), renderer.getSupportedInputFormats(),
				new Format[0], PlugInManager.RENDERER);
		Effect[] effects = { new EffectDrawText(), new EffectDrawImage() };
		for (Effect effect : effects) {
			PlugInManager.addPlugIn(effect.getClass().getName(), effect.getSupportedInputFormats(),
					effect.getSupportedOutputFormats(null), PlugInManager.EFFECT);
		}
		captureRegistered = true;
	}
}
