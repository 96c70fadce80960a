/*
 * Runs ClairScanner with the clair-scan program under stubs and a GrafeasTestServer. It checks
 * where the report is written and what is posted. It also checks that a missing Docker user stops
 * the scan before the program runs.
 */
package com.oracle.sscm.scanner.clair;

import static org.junit.Assert.*;

import com.oracle.sscm.scanner.GrafeasTestServer;
import com.oracle.sscm.scanner.ScannerException;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import net.minidev.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClairScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The base config has no clair.dockeruser, so the second test can use it as it is; the first
     * test adds the user.
     */
    private Properties config() {
        Properties config = new Properties();
        // The path is resolved against the working directory, so these tests must run from the
        // project root.
        config.setProperty("clair.exec", new File("stubs/clair-scan").getAbsolutePath());
        config.setProperty("clair.scan", "debian:jessie");
        config.setProperty("clair.dockerpassword", "secret");
        return config;
    }

    @Test
    public void scanWritesTheReportInTheProjectAndCreatesOccurrencesBySeverity() throws Exception {
        try (GrafeasTestServer server = new GrafeasTestServer()) {
            Properties config = config();
            config.setProperty("clair.dockeruser", "bob");
            config.setProperty("grafeas.url", server.url());
            new ClairScanner().scanProject("proj", tmp.getRoot().getPath(), "c", config);

            assertTrue(new File(tmp.getRoot(), "clair-scan-report.json").isFile());
            List<String> severities = server.occurrences.stream()
                .map(o -> (String) ((JSONObject) o.get("vulnerabilityDetails")).get("severity")).collect(Collectors.toList());
            // Severities must be posted in exactly this order, from Unknown up to High, with two
            // Medium entries.
            assertEquals(List.of("Unknown", "Negligible", "Low", "Medium", "Medium", "High"), severities);
            assertTrue(server.paths.stream().allMatch("/v1alpha1/projects/proj/occurrences"::equals));
            // The resource URL is not in the config; the test expects the scanner to derive it
            // from the project name.
            assertTrue(server.occurrences.stream().allMatch(o -> "git.example/sscm/proj".equals(o.get("resourceUrl"))));
            // The notes project is sscm-scanner-clair, and the note is named after the
            // vulnerability.
            assertEquals("projects/sscm-scanner-clair/notes/CVE-2017-12424", server.occurrences.get(0).get("noteName"));
        }
    }

    @Test
    public void missingDockerUserFailsWithoutRunningTheTool() {
        ScannerException ex = assertThrows(ScannerException.class,
            () -> new ClairScanner().scanProject("proj", tmp.getRoot().getPath(), "c", config()));
        assertEquals("Docker username not specified with clair.dockeruser property", ex.getMessage());
        // No report file shows that the program never ran.
        assertFalse(new File(tmp.getRoot(), "clair-scan-report.json").exists());
    }
}
