/*
 * Fetches a user's picture over HTTP in the background and reports it to the session.
 * downloadPicture schedules a task that takes the URL from the start of the checksum string and
 * performs a GET against the URL's host and port. On success the task wraps the bytes in
 * PictureData and publishes a PictureSet through service.sendMessage. A malformed URL, or an I/O
 * or codec error, ends in a log entry and no event.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.comm.PropertiesConnection;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.executor.UidScheduler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Downloads user pictures.
 */
@SuppressWarnings("nls")
class PictureDownloader {
    /**
     * On by default; it gates only the start and finish traces, while error logs and the
     * null-result log are always written.
     */
    static final boolean logEnabled = EIMLogger.getLogger().getTag("MsLogPicture", true);


    private final ProtocolSession service;
    private final IEIMCaps caps;


    public PictureDownloader(ProtocolSession service, IEIMCaps caps) {
        this.service = service;
        this.caps = caps;
    }


    /**
     * Returns at once and schedules the download with no delay, keyed by a NameBase built from
     * the uid. The caller never hears of a failure; a failed download is only logged.
     */
    public void downloadPicture(String uid, EIMChecksum checksum) {
        NameBase ne = new NameBase(uid);
        UidScheduler.schedule(ne, new PictureDownloadTask(ne, checksum), 0, TimeUnit.SECONDS);
    }


    private class PictureDownloadTask implements Runnable {
        private final NameBase user;
        private final EIMChecksum checksum;


        public PictureDownloadTask(NameBase user, EIMChecksum checksum) {
            this.user = user;
            this.checksum = checksum;
        }


        @Override
        @SuppressWarnings("hiding")
        public void run() {
            byte[] data = null;
            String sChecksum = checksum.getChecksum();
            // the checksum starts with the picture URL, followed by '@'
            String urlString = sChecksum.substring(0, sChecksum.indexOf("@"));

            URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException ex) {
                EIMLogger.getLogger().traceErr(Loc.MS, "-> Invalid picture URL: " + urlString);
                return;
            }

            try {
                if (logEnabled) {
                    EIMLogger.getLogger().traceInfo(Loc.MS, "-> Start picture download, uid: " + user + ": " + url);
                }

                int port = url.getPort();
                if (port <= 0) {
                    port = 80;
                }
                PropertiesConnection conn = new PropertiesConnection(url.getHost(), port);
                // Host and port are already in the connection, so only the path and query of the
                // URL are passed to executeGet.
                data = ((IHttpContentInSimple) FactoryHttp.createClient(conn)
                        .executeGet(url.getFile(), null).getContentIn()).getAsBytes();
            } catch (IOException ex) {
                // Both error cases leave data null, which leads to the null-result log below
                // rather than an event.
                EIMLogger.getLogger().traceWarn(Loc.MS, ex);
            } catch (ProtocolCodecException ex) {
                EIMLogger.getLogger().traceWarn(Loc.MS, ex);
            }

            if (null != data) {
                if (logEnabled) {
                    EIMLogger.getLogger().traceInfo(Loc.MS,
                            "<- Finish picture download, uid: " + user + ", checksum: " + checksum);
                }

                // The id held by the scheduled NameBase is turned back into a User for the event.
                User usr = MsModelFactory.getInstance().createUsername(user.getId());
                // The picture type is left UNKNOWN; the checksum and caps travel with the raw
                // bytes.
                PictureData attrs = new PictureData(EIMTypePicture.UNKNOWN, data, checksum, caps);

                PictureSet pe;
                // A picture of the logged-in account is published as the owner's own PictureSet
                // without a user; any other user's picture is tagged with that User.
                if (service.getUserName().equals(usr.getId())) {
                    pe = new PictureSet(attrs);
                }
                else {
                    pe = new PictureSet(usr, attrs);
                }

                service.sendMessage(pe);
            }
            else {
                EIMLogger.getLogger().traceInfo(Loc.MS,
                        "<- Picture download returned null, uid: " + user + ", checksum: " + checksum);
            }
        }
    }
}
