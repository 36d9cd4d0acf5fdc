/*
 * Pins the password rule of Util.isMuxCharNum: at least six characters that mix letters and
 * digits, with null rejected.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

    @Test
    public void passwordMustMixLettersAndDigitsOverSixCharacters() {
        assertTrue(Util.isMuxCharNum("abc123"));
        // Five characters fail even when they are mixed.
        assertFalse(Util.isMuxCharNum("ab12c"));
        assertFalse(Util.isMuxCharNum("888888"));
        assertFalse(Util.isMuxCharNum("adminadmin"));
        assertFalse(Util.isMuxCharNum(null));
    }
}
