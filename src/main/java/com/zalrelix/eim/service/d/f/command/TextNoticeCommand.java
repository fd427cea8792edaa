/*
 * Answers a server challenge. process appends the product key to the first argument, takes the MD5
 * of that text as 32 lowercase hex digits, and sends a QRY request asynchronously with the product
 * id as its argument and the hex digits as its payload.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.session.RequestCommand;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * CHL 0 challenge: the server checks the client; the answer is QRY with the product id and the
 * MD5 of the challenge followed by the product key.
 */
public class TextNoticeCommand extends ReplyCommand {
	static final String PRODUCT_ID = "msmsgs@msnmsgr.com";
	static final String PRODUCT_KEY = "Q1P7W2E4J9R8U3S5";

	public TextNoticeCommand(Endpoint context) {
		super(context);
	}

	public String getChallenge() {
		return getArgument(0);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		final String answer = hash(getChallenge() + PRODUCT_KEY);
		connection.sendAsync(new RequestCommand(context) {
			{
				setCommand("QRY");
				addArgument(PRODUCT_ID);
				setPayloadString(answer);
			}
		});
	}

	static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
			// BigInteger(1, ...) reads the digest as a positive number, so no minus sign appears.
			// "%032x" pads with leading zeros, so a digest whose first byte is 0x0A still gives 32
			// digits ("0a...") and not 31.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this exception is turned into an unchecked
			// one.
			throw new IllegalStateException(e);
		}
	}
}
