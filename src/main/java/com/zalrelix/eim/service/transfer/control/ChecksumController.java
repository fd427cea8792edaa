package com.zalrelix.eim.service.transfer.control;

import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.ChannelChecksumCalculator;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.ChecksumCalculator;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.SendSession;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.Session;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.call.FileChecksum;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.info.ChecksumStateInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Controller which computes the local checksum of each file of a send session,
 * sends each checksum to the other side and reports all checksums as a
 * {@link ChecksumStateInfo}.
 * 
 */
public class ChecksumController
	extends ProtocolController
{

	/**
	 * Compute the checksum for each of the files of the session.
	 * 
	 * @param session the session containing the files to process (only a
	 * <code>SendSession</code> has files to process)
	 * @param state the control state
	 */
	public void computeChecksums(Session session, ControlState state) {				
        try {
			Map checksums =  new HashMap();
			// Only a SendSession has files; any other session reports an empty checksum map.
			if ( session instanceof SendSession ) {
				SendSession sendSession = (SendSession) session;
				for (Iterator it = sendSession.getFileEntries().iterator(); it.hasNext();) {
					FileEntry entry = (FileEntry) it.next();
					File file = entry.getFile();
					RandomAccessFile raf = new RandomAccessFile(file, "r");
					try {
					ChecksumCalculator reader;	
					// The whole file length is passed, so the checksum covers the entire file.
					reader = new ChannelChecksumCalculator(raf.getChannel(), raf.length());
					// Each checksum is sent before it is recorded. An IOException on any file ends
					// the loop before setResult, so no partial map is reported.
					sendSession.getCallSink().send(
							new FileChecksum(entry, reader));				
					// Keyed by the entry object itself, so readers must look up with the same
					// entries.
					checksums.put( entry, reader.getChecksum() );
					} finally {
						raf.close();
					}
				}
			}
			setResult(new ChecksumStateInfo(checksums));
		} 
        catch (IOException e) { handleException(e); }
	}

	public void onComplete() {		
	}

	@Override
	public String toString() {
		return "ChecksumController";
	}

}
