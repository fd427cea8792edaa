/*
 * A checked exception that carries only a message string and no cause.
 */
package com.zalrelix.media.codec.smart;

public final class SmartDecoderException extends Exception {

	public SmartDecoderException(String string) {
		super(string);
	}

}
