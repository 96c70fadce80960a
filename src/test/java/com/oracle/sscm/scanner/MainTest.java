/*
 * Runs Main.main with arguments and checks its failures and config merging through the log records
 * captured from the root logger. Each test adds the capture handler before it runs and removes it
 * after, so one test's records never reach another's list. args puts the three arguments the tests
 * treat as required in front, with projectDir set to the temporary folder.
 */
package com.oracle.sscm.scanner;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        // Only the raw message is stored, unformatted, so assertions compare the exact message
        // text.
        public void publish(LogRecord record) { logged.add(record.getMessage()); }
        public void flush() { }
        public void close() { }
    };

    @Before
    public void captureLog() {
        Logger.getLogger("").addHandler(capture);
    }

    @After
    public void releaseLog() {
        Logger.getLogger("").removeHandler(capture);
    }

    private String[] args(String... more) {
        String[] required = {"-projectName=p", "-projectDir=" + tmp.getRoot(), "-occurrencePrefix=x"};
        String[] all = new String[required.length + more.length];
        System.arraycopy(required, 0, all, 0, required.length);
        System.arraycopy(more, 0, all, required.length, more.length);
        return all;
    }

    @Test
    public void missingOrUnknownArgumentFails() {
        // Leaving out -projectName gives the generic message, not one that names the missing
        // argument.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
            () -> Main.main(new String[] {"-projectDir=.", "-occurrencePrefix=x"}));
        assertEquals("Incorrect or insufficient arguments", ex.getMessage());
        ex = assertThrows(IllegalArgumentException.class, () -> Main.main(args("-bogus")));
        assertEquals("Invalid argument: -bogus", ex.getMessage());
        // A project directory that does not exist is also rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> Main.main(new String[] {"-projectName=p", "-projectDir=/no/such/dir", "-occurrencePrefix=x"}));
    }

    @Test
    public void unknownScannerFailsTheRunAfterTheOthersRan() {
        // "Owasp" is expected to be recognised despite the space after the comma and to run. The
        // unknown name is only logged, and the run fails once, at the end, with one summary
        // exception.
        ScannerException ex = assertThrows(ScannerException.class,
            () -> Main.main(args("-enableScanners=Nope, Owasp")));
        assertEquals("One or more scanners failed", ex.getMessage());
        assertTrue(logged.contains("Unknown scanner 'Nope'"));
        assertTrue(logged.contains("Owasp executable not specified with owasp.exec property"));
    }

    @Test
    public void overrideBeatsConfigFileBeatsDefault() throws Exception {
        File config = tmp.newFile("config.properties");
        Files.writeString(config.toPath(), "owasp.exec=/from/config\nowasp.out=out\n");
        // Precedence: the -O: value replaces owasp.exec from the file, owasp.out from the file is
        // kept, and -X: adds the key with the _INTERNAL_ prefix. The run still fails because the
        // overridden executable does not exist.
        assertThrows(ScannerException.class, () -> Main.main(args("-logLevel=FINE", "-config=" + config,
            "-O:owasp.exec=/from/override", "-X:metalinterReport=r.txt", "-enableScanners=Owasp")));

        String after = logged.stream().filter(m -> m.startsWith("config after override")).findFirst().get();
        assertTrue(after, after.contains("owasp.exec=/from/override"));
        assertTrue(after, after.contains("owasp.out=out"));
        assertTrue(after, after.contains("_INTERNAL_metalinterReport=r.txt"));
        assertTrue(logged.contains("Owasp executable /from/override does not exist or is not executable"));
        // -logLevel=FINE must set the level on every root handler, including the capture handler
        // that is still attached.
        for (Handler handler : Logger.getLogger("").getHandlers()) assertEquals(Level.FINE, handler.getLevel());
    }
}
