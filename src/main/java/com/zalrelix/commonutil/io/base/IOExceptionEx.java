package com.zalrelix.commonutil.io.base;

import java.io.IOException;

/** Base of the utilities' IO exceptions; it always carries a cause slot. */
public class IOExceptionEx extends IOException {

	public IOExceptionEx(String message, Throwable cause) {
		super(message, cause);
	}

	public IOExceptionEx(Throwable cause) {
		super(cause);
	}
}
