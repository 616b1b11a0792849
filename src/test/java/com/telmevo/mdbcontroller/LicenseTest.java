/*
 * Checks that License.check refuses an unlisted 20-character id, even one whose first 16
 * characters are listed, and refuses null.
 */
package com.telmevo.mdbcontroller;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseTest {

	@Test
	public void checkRefusesAnUnknownOrMissingUid() {
		License.licenses.add("0123456789ABCDEF");
		assertFalse(License.check("0123456789ABCDEF0123"));
		assertFalse(License.check(null));
		License.licenses.remove("0123456789ABCDEF");
	}
}
