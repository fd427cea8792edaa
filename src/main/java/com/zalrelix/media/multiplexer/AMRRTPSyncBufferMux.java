/*
 * Raw buffer multiplexer that advertises only an "amr.rtp" output content type and accepts only
 * input tracks whose format matches AMR over RTP.
 */
package com.zalrelix.media.multiplexer;

import com.sun.media.multiplexer.RawBufferMux;
import com.sun.media.rtp.FormatInfo;

import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.protocol.ContentDescriptor;

/*
 * Raw buffer multiplexer that only accepts AMR/RTP audio input.
 */
public class AMRRTPSyncBufferMux extends RawBufferMux {

    FormatInfo rtpFormats = new FormatInfo();

    public AMRRTPSyncBufferMux() {
	supported = new ContentDescriptor[1];
	supported[0] = new ContentDescriptor("amr.rtp");
    }

    public String getName() {
	return "AMR/RTP Sync Buffer Multiplexer";
    }

    /***
     * Check for rtp buffer format.
     */
    public Format setInputFormat(Format input, int trackID) {
	    // The NOT_SPECIFIED sample rate, sample size and channels act as wildcards in matches, so
	    // only the amr/rtp encoding decides.
	    AudioFormat am = new AudioFormat("amr/rtp", AudioFormat.NOT_SPECIFIED, AudioFormat.NOT_SPECIFIED, AudioFormat.NOT_SPECIFIED);
	    if (!input.matches(am))
  	        return null;
	    // A rejected track gets null; a matching track is handled by RawBufferMux.
	    return super.setInputFormat(input, trackID);
    }
}
