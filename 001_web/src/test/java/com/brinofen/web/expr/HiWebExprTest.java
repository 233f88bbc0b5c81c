/*
 * Round-trips values through HiWebExpr's encrypt and decrypt functions. The value is the second
 * argument when two are given and the only one otherwise, no arguments give "", and text that
 * cannot be decrypted comes back unchanged.
 */
package com.brinofen.web.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HiWebExprTest {

	@Test
	public void encryptedValueDecryptsBack() throws Exception {
		String cipher = HiWebExpr.SET_ENCRYPT_VALUE(null, new String[] { "ctx", "账户 4412" });
		assertNotEquals("账户 4412", cipher);
		assertEquals("账户 4412", HiWebExpr.GET_DECRYPT_VALUE(null, new String[] { "ctx", cipher }));
	}

	@Test
	public void oneArgumentForm() throws Exception {
		String cipher = HiWebExpr.SET_ENCRYPT_VALUE(null, new String[] { "4412" });
		assertEquals("4412", HiWebExpr.GET_DECRYPT_VALUE(null, new String[] { cipher }));
	}

	@Test
	public void noArgumentsGiveEmpty() throws Exception {
		assertEquals("", HiWebExpr.SET_ENCRYPT_VALUE(null, new String[0]));
		assertEquals("", HiWebExpr.GET_DECRYPT_VALUE(null, new String[0]));
	}

	@Test
	public void textThatIsNotCipherComesBack() throws Exception {
		assertEquals("not-hex", HiWebExpr.GET_DECRYPT_VALUE(null, new String[] { "x", "not-hex" }));
		// "abcd" parses as hex yet is no valid cipher text, and it is still returned as given.
		assertEquals("abcd", HiWebExpr.GET_DECRYPT_VALUE(null, new String[] { "abcd" }));
	}
}
