/*
 * Decodes Y7_FILETRANSFERINFO packets into a file-transfer event. parse reads the pairs once, then
 * requires a sender, a recipient and a non-empty session token. It maps the session action in key
 * 249 to cancelled, peer info or file receive. For a receive, it also builds the download URL: the
 * host is used directly when it starts with "http"; otherwise the settings template
 * EIMYimUrlFT13Receive is filled with the host, the URL-encoded file token and both usernames.
 * Every failure surfaces as ProtocolException2, including a malformed URL.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimSettings;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;

/**
 * File transfer info packet.
 */
public final class FileTransferInfoPacket2 extends ParsedPacket implements RecipientHolder {
    
    /*Acquired actions*/
    final static int CANCEL = -1;
    /**
     * Values of key 249. CANCEL equals the "unset" marker in parse, so a packet without key 249 is
     * reported as cancelled.
     */
    final static int INFO = 1;
    final static int RECEIVE = 3;

    private final YimUserUid recipient;
    private final YimUserUid sender;
    private final String fileName;
    /**
     * -1 when the packet has no key 28.
     */
    private final long size;
    /**
     * Null unless the event is FTFileReceive.
     */
    private final URL url;
    private final String sessionToken;
    private final String fileToken;

    private FileTransferInfoPacket2(EventType eventType, IncomingPacket packet,
                                    YimUserUid recipient, YimUserUid sender, String fileName,
                                    long size, URL url, String sessionToken,
                                    String tokenFile) {
            
        super(eventType, packet);
        this.recipient = recipient;
        this.sender = sender;
        this.fileName = fileName;
        this.size = size;
        this.url = url;
        this.sessionToken = sessionToken;
        this.fileToken = tokenFile;
    }

    static  final FileTransferInfoPacket2 parse(IncomingPacket packet,
                                               YimUidFactory facory,
                                               YimSettings settings) throws ProtocolException2 {
        final int unknownEvent = -1;
        
        YimUserUid recipient = null;
        YimUserUid sender = null;
        String fileName = null;
        long size = -1;
        int event = unknownEvent;
        URL url = null;
        String sessionToken = null;
        String fileToken = null;
        
        // read but not used
        int textId = Integer.MAX_VALUE;
        
        String host = null;
        
        Enumeration<Packet.Pair> i = packet.getPairs();
        while (i.hasMoreElements()) {
            final Packet.Pair pair = i.nextElement();
            switch (pair.getKey()) {
                case 5: // recipient
                    // The previous recipient is passed to the factory, so a repeated key 5 is
                    // resolved with the earlier uid in hand.
                    recipient = facory.tryCreateUid(pair.getValue(), recipient);
                    continue;
                    
                case 4: // sender
                    // The sender is always built with the factory's default version, since no
                    // protocol key is read here.
                    sender = facory.tryCreateUidWithProtocol(
                                pair.getValue(),
                                facory.getDefaultVersion(),
                                sender);
                    continue;
                    
                case 27: // file name
                    fileName = pair.getValue();
                    continue;
                    
                case 28: // file size
                    size = pair.getLongValueOr(size);
                    continue;
                    
                case 66:
                    textId = pair.getIntValueOr(textId);
                    continue;
                    
                case 249: // session action
                    event = pair.getIntValueOr(event);
                    continue;
                    
                case 250: // transfer host
                    host = pair.getValue();
                    continue;
                    
                case 251: // file token
                    fileToken = pair.getValue();
                    continue;
                    
                case 265: // session token
                    sessionToken = pair.getValue();
                    // An empty token fails at once, even before the required-field checks after
                    // the loop.
                    if (null == sessionToken ||
                        0 >= sessionToken.length()) {
                        throw new ProtocolException2("Invalid FT id token " + pair);
                    }
                    continue;

                default:
                    if (logUnusedEnabled) {
                        logUnused(packet.getAction(), pair);
                    }
                    
            }
        }//while
        
        if (null == sender) {
            throw new ProtocolException2("FT Sender is not provided");
        }
        
        if (null == recipient) {
            throw new ProtocolException2("FT Recipient is not provided");
        }
        
        if (null == sessionToken) {
            throw new ProtocolException2("FT id token is not received");
        }
        
        EventType eventType;
        // Example: key 249 = 3 gives FTFileReceive, 1 gives FileInfoP2P, and -1 or no key gives
        // FTSessionCancelled. Any other value throws.
        switch (event) {
        case CANCEL:
            eventType = EventType.FTSessionCancelled;
            break;
            
        case INFO:
            eventType = EventType.FileInfoP2P;
            break;
            
        case RECEIVE:
            eventType = EventType.FTFileReceive;
            if (null == host) {
                throw new ProtocolException2("Not defined host");
            }
            try {
                if (true == host.regionMatches(true, 0, "http//:", 0, 4)) {
                    url = new URL(host);
                }
                else {
                    if (null == fileToken) {
                        throw new ProtocolException2("Not defined token");
                    }
                    // The token is encoded because it is placed into a URL. URLEncoder turns a
                    // space into "+" and "/" into "%2F", so "a b/c" becomes "a+b%2Fc".
                    final String formatedToken = urlEncode(fileToken);
                    
                    // Template arguments in order: {0} the host, {1} the encoded file token, {2}
                    // the sender's username and {3} the recipient's username.
                    final String urlString = MessageFormat.format(
                            settings.getString("EIMYimUrlFT13Receive"),
                            new Object [] {host, formatedToken, 
                                           sender.getUsername(),
                                           recipient.getUsername()});
                    url = new URL(urlString);
                }
            }
            catch (MalformedURLException e) {
                throw new ProtocolException2(e);
            }
            break;
        
        default:
            throw new ProtocolException2("Unknown info action: " + 
                                         event);
        }
        
        return new FileTransferInfoPacket2(eventType, packet, recipient, sender, 
                                      fileName, size, url, sessionToken, 
                                      fileToken);
    }

    @Override
    boolean accepts(ServiceCode action) {
        // Only one service is accepted, so the ParsedPacket constructor rejects packets of any
        // other action.
        return ServiceCode.Y7_FILETRANSFERINFO == action;
    }

    public YimUserUid getRecipient() {
        return recipient;
    }
    
    public YimUserUid getSender() {
        return sender;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public long getSize() {
        return size;
    }
    
    public URL getUrl() {
        return url;
    }
    
    public String getSessionToken() {
        return sessionToken;
    }

    public String getFileToken() {
        return fileToken;
    }

    /**
     * Every Java platform must support UTF-8, so the catch only satisfies the checked exception.
     */
    static final String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);/*can't happen*/
        }
    }
        
    @Override
    public String toString() {
        return super.toString() + 
               "\n\trecipient=" + recipient + 
               ", sender=" + sender + 
               ", file='" + fileName + '\'' + 
               ", size=" + size + 
               "\n\turl=" + url + 
               "\n\ttokenSession='" + sessionToken + '\'' + 
               ",\n\ttokenFile='" + fileToken + '\'';
    }
}
