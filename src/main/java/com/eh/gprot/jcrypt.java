package com.eh.gprot;

import org.apache.commons.codec.digest.UnixCrypt;

/* the traditional Unix DES crypt(3), handed on to commons-codec */
public
class jcrypt {

	public static String crypt (String salt, String original) {
		return UnixCrypt.crypt (original, salt);
	}
}
