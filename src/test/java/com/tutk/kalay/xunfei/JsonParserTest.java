/*
 * Checks JsonParser.parseIatResult: each entry of ws adds the first w of its cw list, so 向 is kept
 * over 像, and text that is not JSON gives an empty string.
 */
package com.tutk.kalay.xunfei;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void joinsTheFirstCandidateOfEachWord() {
        String json = "{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"向\"},{\"w\":\"像\"}]},{\"cw\":[{\"w\":\"左\"}]}]}";
        assertEquals("向左", JsonParser.parseIatResult(json));
        assertEquals("", JsonParser.parseIatResult("not json"));
    }
}
