/*
 * Decides whether a uid is licensed: it SHA-256 hashes the uid with salt appended, keeps the first
 * 8 hash bytes, formats them with Utils.byteArrayToStringNoSpace, and looks for that text,
 * ignoring case, in the shared static licenses list. The list must be filled before check is
 * called.
 */
package com.telmevo.mdbcontroller;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import com.telmevo.mdbcontroller.objects.Utils;

public class License {
	public static String salt = "MDB_CONTROLLER_SALT";
	public static String masterKey = "MDB_CONTROLLER_MASTER_KEY";
	public static List<String> licenses = new ArrayList<String>();

	public static boolean check(String uid) {
		// A null uid is never hashed and is never licensed.
		if (uid == null)
			return false;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest((uid + salt).getBytes(StandardCharsets.UTF_8));
			byte[] key = new byte[8];
			System.arraycopy(hash, 0, key, 0, 8);
			String expected = Utils.byteArrayToStringNoSpace(key);
			for (String license : licenses) {
				if (license.equalsIgnoreCase(expected))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
