/*
 * Checks the timeout of ProcessHelper.executeProgram and how it deals with a line handler that
 * throws. Both tests use /bin/sh commands.
 */
package com.oracle.sscm.scanner.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timeoutKillsTheProgram() throws Exception {
        File marker = new File(tmp.getRoot(), "marker");
        String[] cmd = {"/bin/sh", "-c", "sleep 2; touch marker"};
        // A limit of 1000 against sleep 2 must return TIMEOUT_ERROR. Waiting 2.5 s and then
        // finding no marker shows the shell was killed, not just left running.
        assertEquals(ProcessHelper.TIMEOUT_ERROR, ProcessHelper.executeProgram(cmd, null, tmp.getRoot().getPath(), null, null, 1000));
        Thread.sleep(2500);
        assertFalse(marker.exists());
    }

    @Test(timeout = 20000)
    public void failingHandlerStillDrainsTheOutputAndFailsTheRun() {
        // 100000 lines overflow the pipe buffer, so output that stopped being read after the
        // failure would block the program. The 20 s test timeout catches such a hang.
        String[] cmd = {"/bin/sh", "-c", "yes | head -n 100000"};
        RuntimeException failure = new IllegalStateException("handler failed");
        LineHandler failing = line -> { throw failure; };
        // assertSame requires the handler's own exception to be rethrown, not a wrapper.
        assertSame(failure, assertThrows(RuntimeException.class,
            () -> ProcessHelper.executeProgram(cmd, null, null, failing, null, -1)));
    }
}
