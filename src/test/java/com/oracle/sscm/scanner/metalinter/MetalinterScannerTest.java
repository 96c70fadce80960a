/*
 * Runs MetalinterScanner and checks the single summary occurrence it posts to GrafeasTestServer.
 * One test runs the gometalinter program under stubs over a small Go project. The other uses a
 * captured report named by the _INTERNAL_metalinterReport key.
 */
package com.oracle.sscm.scanner.metalinter;

import static org.junit.Assert.*;

import com.oracle.sscm.scanner.GrafeasTestServer;
import com.oracle.sscm.scanner.ScannerException;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import net.minidev.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetalinterScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The summary counts sit as JSON text in discovered.operation.error.message. An occurrence of
     * another shape throws here. StdoutHandlerTest reuses this helper.
     */
    static String summaryMessage(JSONObject occurrence) {
        JSONObject operation = (JSONObject) ((JSONObject) occurrence.get("discovered")).get("operation");
        return (String) ((JSONObject) operation.get("error")).get("message");
    }

    private Properties config(GrafeasTestServer server) {
        Properties config = new Properties();
        config.setProperty("gometalinter.exec", new File("stubs/gometalinter").getAbsolutePath());
        config.setProperty("grafeas.url", server.url());
        return config;
    }

    @Test
    public void scanCreatesSummaryOfTheToolsFindings() throws Exception {
        File project = tmp.newFolder("proj");
        // The expected summary counts one lll warning and one gotype error for these two files.
        // main.go carries a 123-character comment line, and sub/bad.go has no package clause.
        Files.writeString(new File(project, "main.go").toPath(), "// main\n\npackage main\n// " + "x".repeat(120) + "\n");
        new File(project, "sub").mkdir();
        Files.writeString(new File(project, "sub/bad.go").toPath(), "func f() {}\n");

        try (GrafeasTestServer server = new GrafeasTestServer()) {
            new MetalinterScanner().scanProject("proj", project.getPath(), "p1", config(server));

            assertEquals(1, server.occurrences.size());
            JSONObject summary = server.occurrences.get(0);
            // The name ends in the prefix given to scanProject, p1, and a counter, here 1.
            assertEquals("projects/proj/occurrences/metalinter_summary_p1_1", summary.get("name"));
            assertEquals("projects/metalinter-scanner/notes/metalinter-summary", summary.get("noteName"));
            // Exact text: errors come before warnings, each lists per-linter counts and then its
            // Total, and all counts are strings.
            assertEquals("{\"errors\": {\"E-gotype\": \"1\",\"E-Total\": \"1\"},\"warnings\": {\"W-lll\": \"1\",\"W-Total\": \"1\"}}",
                summaryMessage(summary));
        }
    }

    @Test
    public void capturedReportIsReadAndAnUnparsableLineFailsTheScan() throws Exception {
        File report = tmp.newFile("report.txt");
        // The first line has the file:line:col:severity shape, and the second does not.
        Files.writeString(report.toPath(), "a.go:1:1:error: bad (vet)\nnot a finding\n");

        try (GrafeasTestServer server = new GrafeasTestServer()) {
            Properties config = config(server);
            // The test expects the report file named by this key to be read.
            config.setProperty("_INTERNAL_metalinterReport", report.getPath());
            ScannerException ex = assertThrows(ScannerException.class,
                () -> new MetalinterScanner().scanProject("proj", tmp.getRoot().getPath(), "p2", config));

            // The valid line is still counted and the summary is still posted, but the unparsable
            // line must fail the scan with one failure.
            assertEquals("FAILURE: 1 failure(s) encountered", ex.getMessage());
            assertTrue(summaryMessage(server.occurrences.get(0)).contains("\"E-vet\": \"1\""));
        }
    }
}
