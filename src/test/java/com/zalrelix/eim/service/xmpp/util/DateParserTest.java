package com.zalrelix.eim.service.xmpp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The delay stamps of offline and room messages, in the compact and the dashed form, read as UTC.
 */
public class DateParserTest {

	@Test
	public void compactAndDashedStampsGiveTheSameSecond() {
		// 2007-09-08 14:15:32 UTC; the parser keeps the current milliseconds
		assertEquals(1189260932L, DateParser.parse("20070908T14:15:32").getTime() / 1000);
		assertEquals(1189260932L, DateParser.parse("2007-09-08T14:15:32Z").getTime() / 1000);
	}
}
