/*
 * Checks PasswordUtils' rule: 6 to 16 letters, digits or underscores, with null rejected and the
 * rule text the screens show.
 */
package com.pelbelor.fep.aphone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The password rule registration and phone binding check before sending. */
public class PasswordUtilsTest {

    @Test
    public void sixToSixteenLettersDigitsOrUnderscores() {
        assertTrue(PasswordUtils.isValid("abc123"));
        assertTrue(PasswordUtils.isValid("Abc_1234567890xy"));
        assertFalse(PasswordUtils.isValid("abc12"));
        assertFalse(PasswordUtils.isValid("abcdefghij1234567"));
        assertFalse(PasswordUtils.isValid("abc 123"));
        // Chinese characters fail even with the length in range, so only ASCII letters count.
        assertFalse(PasswordUtils.isValid("密码123456"));
        assertFalse(PasswordUtils.isValid(null));
        assertEquals("密码为6-16位字母、数字或下划线", PasswordUtils.getRule());
    }
}
