/*
 * Plain JUnit checks, needing no Android runtime, of Helper's validators and converters. They
 * cover mobile numbers, name filters by type, email shape, MD5 hashing, and time formatting and
 * round-trips.
 */
package com.dormezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelperTest {

	@Test
	public void mobileNumbersAreElevenDigitsStartingWithOne() {
		// Only exactly eleven digits beginning with 1 pass; a wrong first digit, ten or twelve
		// digits, a letter, or null all fail.
		assertTrue(Helper.validMobile("13800000000"));
		assertFalse(Helper.validMobile("23800000000"));
		assertFalse(Helper.validMobile("1380000000"));
		assertFalse(Helper.validMobile("138000000001"));
		assertFalse(Helper.validMobile("1380000000a"));
		assertFalse(Helper.validMobile(null));
	}

	@Test
	public void namesAllowLettersDigitsUnderscoresAndInTypeTwoChinese() {
		// Type 1 accepts only ASCII letters, digits and underscores; type 2 also accepts Chinese
		// characters, and neither accepts spaces or punctuation.
		assertTrue(Helper.StringFilter("reader_01", 1));
		assertFalse(Helper.StringFilter("读者", 1));
		assertFalse(Helper.StringFilter("a b", 1));
		assertTrue(Helper.StringFilter("读者_01", 2));
		assertFalse(Helper.StringFilter("读者!", 2));
	}

	@Test
	public void emailsNeedANameAndADottedDomain() {
		assertTrue(Helper.emailFilter("reader@example.com"));
		assertFalse(Helper.emailFilter("reader@example"));
		assertFalse(Helper.emailFilter("example.com"));
	}

	@Test
	public void passwordsAreSentAsLowerCaseHexMd5() {
		// The digest is compared as 32 lowercase hex digits.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Helper.Md5("123456"));
	}

	@Test
	public void timesAndIntervals() throws Exception {
		// 65999 ms is 65 whole seconds, shown as minutes and seconds 01:05, so the spare 999 ms is
		// dropped.
		assertEquals("01:05", Helper.changeTime(65999));
		// A start 2000 ms ago counts as 2 seconds elapsed, while one 1000 ms ago does not.
		assertTrue(Helper.Time_interval(System.currentTimeMillis() - 2000, 2));
		assertFalse(Helper.Time_interval(System.currentTimeMillis() - 1000, 2));
		// Parsing and formatting with the same pattern must give back the same string.
		long time = Helper.stringToLong("20261218153045", "yyyyMMddHHmmss");
		assertEquals("20261218153045", Helper.longToString(time, "yyyyMMddHHmmss"));
	}
}
