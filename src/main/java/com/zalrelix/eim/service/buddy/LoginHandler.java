/*
 * Runs the two-step login exchange. A stage-1 reply carries a nonce, which is answered with a
 * login packet holding the account id and a computed response. A stage-2 reply carries the session
 * key and account names, which are handed to owner.authenticate. The response comes from the
 * Base64-decoded nonce and the password: SHA-1 of the password hash plus the nonce's second half
 * gives a 16-byte key. RC4Cipher then processes the nonce's first half, the login id and a fixed
 * trailer with that key, and the output is Base64-encoded.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.service.protocol.LocaleResponse;
import com.zalrelix.eim.service.protocol.Message;
import com.zalrelix.eim.service.protocol.Packet;
import com.zalrelix.eim.util.RC4Cipher;
import com.zalrelix.eim.util.Sha1Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class LoginHandler extends CommandHandler {
    /**
     * Appended after the login id in every plaintext; its nine bytes are the same on each login.
     */
    private static final byte[] loginTrailer = new byte[]{ 0, 0, 0, 0, 1, 127, 0, 0, 1 };

    LoginHandler(ProtocolSession owner) {
        super(owner);
    }

	@Override
	void handle(Message currentPacket) throws ServiceException {
		// Messages that are not already a LocaleResponse are wrapped, so the language code and
		// typed field getters below can be read from any incoming message.
		LocaleResponse message = currentPacket instanceof LocaleResponse ? (LocaleResponse) currentPacket
				: new LocaleResponse(currentPacket);

		// The language code selects the login stage; any value other than 1 or 2 ends in a
		// ServiceException that names it.
		int challenge = message.getLanguageCode();
		switch (challenge) {
		case 1:
			String nc = message.getString("nc");
			if (nc == null) {
				throw new ServiceException("nonce");
			}
			byte[] loginResponse = computeLoginResponse(nc, owner.getIdentity());
			Packet packet = owner.getPacketFactory().createLogin(owner.getIdentity().getId(), loginResponse);
			owner.sendPacket(packet);
			break;
		case 2:
			int sesskey = message.getInt("sesskey");

			String userid = message.getString("userid");

			String uniquenick = message.getString("uniquenick");

			owner.authenticate(sesskey, userid, uniquenick);
			break;
		default:
			throw new ServiceException("Invalid login challenge number:"
					+ challenge);
		}
    }

    private static byte[] computeLoginResponse(String loginFirstStageNC, IEIMPropertiesIdent identity) throws ServiceException {
        try {
            byte[] loginFirstStageNC2 = Base64.getInstance(1).decode(loginFirstStageNC);

            String password = identity.getPassword();
            // Only the first 10 characters count; e.g. "secretpassw0rd" becomes "secretpass",
            // which is 20 bytes in UTF-16LE before hashing.
            if (password.length() > 10) {
                password = password.substring(0, 10);
            }
            byte[] passwordhash = Sha1Utils.sha1(password.getBytes("UTF-16LE"));

            // The 20-byte password hash followed by the second half of the nonce is hashed;
            // the first 16 bytes of that hash become the cipher key.
            byte[] md5input = new byte[52];
            System.arraycopy(passwordhash, 0, md5input, 0, 20);
            // The decoded nonce must hold at least 64 bytes, since bytes 32 to 63 fill md5input
            // positions 20 to 51; a shorter nonce makes arraycopy throw, and that exception is not
            // caught here.
            System.arraycopy(loginFirstStageNC2, 32, md5input, 20, 32);
            byte[] sha1digest1 = Sha1Utils.sha1(md5input);
            byte[] k1 = new byte[16];
            System.arraycopy(sha1digest1, 0, k1, 0, 16);

            RC4Cipher aesCipher = new RC4Cipher(k1);

            // Plain text: first half of the nonce, the login name and a fixed trailer.
            String theNick = identity.getId();
            ByteArrayOutputStream loginFirstBuf = new ByteArrayOutputStream();

            loginFirstBuf.write(loginFirstStageNC2, 0, 32);

            loginFirstBuf.write(theNick.getBytes("US-ASCII"));
            loginFirstBuf.write(loginTrailer);

            //Encrypt it.
            byte[] result1 = aesCipher.process(loginFirstBuf.toByteArray());
            byte[] finalHash = Base64.getInstance(1).encodeToByte(result1);

            return finalHash;

        } catch (IOException e) {
            throw new ServiceException("Error calculating login response", e);
        }
    }
}
