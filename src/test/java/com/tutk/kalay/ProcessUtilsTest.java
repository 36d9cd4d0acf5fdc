/*
 * Checks that ProcessUtils.executeCommand returns the command's exit status (0 for true, 1 for
 * false) and throws TimeoutException when a command runs past its limit in milliseconds.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessUtilsTest {

    @Test
    public void returnsTheExitCode() throws Exception {
        assertEquals(0, ProcessUtils.executeCommand("true", 5000));
        assertEquals(1, ProcessUtils.executeCommand("false", 5000));
    }

    @Test(expected = TimeoutException.class)
    public void timesOutACommandThatOutlivesItsTimeout() throws Exception {
        ProcessUtils.executeCommand("sleep 5", 200);
    }
}
