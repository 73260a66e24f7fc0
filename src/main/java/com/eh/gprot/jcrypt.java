package com.eh.gprot;

import org.apache.commons.codec.digest.Crypt;

/* crypt(3), handed on to commons-codec: the salt, or a whole earlier
   result, picks the method (two characters for the traditional DES, $6$...
   for SHA-512); a null salt makes a random SHA-512 one */
public
class jcrypt {

	/**
	 * The argument order is swapped here: this takes the salt first, while Crypt.crypt takes the
	 * key first.
	 */
	public static String crypt (String salt, String original) {
		return Crypt.crypt (original, salt);
	}
}
