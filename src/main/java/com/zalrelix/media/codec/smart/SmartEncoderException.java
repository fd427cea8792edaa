/*
 * A checked exception that carries only a message string and no cause.
 */
package com.zalrelix.media.codec.smart;

public final class SmartEncoderException extends Exception {

	public SmartEncoderException(String string) {
		super(string);
	}


}
