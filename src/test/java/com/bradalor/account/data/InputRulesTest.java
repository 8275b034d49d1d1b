package com.bradalor.account.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input rules that login, register and reset rest on. */
public class InputRulesTest {

    @Test
    public void phoneNumbersBecomeE164AndAreChecked() {
        assertEquals("+8613800138000", PhoneNumbers.toE164("138 0013 8000"));
        assertEquals("+8613800138000", PhoneNumbers.toE164("8613800138000"));
        assertEquals("+8613800138000", PhoneNumbers.toE164("+86 138-0013-8000"));
        assertTrue(PhoneNumbers.isValidMobile("13800138000"));
        assertFalse(PhoneNumbers.isValidMobile("12800138000"));
        assertFalse(PhoneNumbers.isValidMobile(""));
    }

    @Test
    public void passwordNeedsLetterAndDigitWithinLength() {
        assertTrue(PasswordRules.isValid("abc12345"));
        assertFalse(PasswordRules.isValid("abcdefgh"));
        assertFalse(PasswordRules.isValid("12345678"));
        assertFalse(PasswordRules.isValid("ab1"));
        assertFalse(PasswordRules.isValid("a1234567890123456789012345678901234"));
    }
}
