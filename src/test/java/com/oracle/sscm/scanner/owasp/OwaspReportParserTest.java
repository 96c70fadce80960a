/*
 * Checks OwaspReportParser alone on hand-written reports. The project and time must come from
 * projectInfo, and dependencies without vulnerabilities must add nothing. A missing or malformed
 * file must surface as ScannerException.
 */
package com.oracle.sscm.scanner.owasp;

import static org.junit.Assert.*;

import com.oracle.sscm.scanner.GrafeasTestServer;
import com.oracle.sscm.scanner.ScannerException;

import java.io.File;
import java.nio.file.Files;

import net.minidev.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OwaspReportParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void projectAndTimeComeFromProjectInfoAndCleanDependenciesGiveNone() throws Exception {
        File report = tmp.newFile("report.json");
        Files.writeString(report.toPath(), "{\"projectInfo\": {\"name\": \"other\", \"reportDate\": \"2026-01-02T03:04:05Z\"},"
            + "\"dependencies\": [{\"fileName\": \"clean.jar\"}, {\"fileName\": \"clean2.jar\", \"vulnerabilities\": []},"
            + "{\"fileName\": \"bad.jar\", \"vulnerabilities\": [{\"name\": \"CVE-1\", \"severity\": \"HIGH\"}]}]}");
        try (GrafeasTestServer server = new GrafeasTestServer()) {
            // The constructor takes no project id; the posting path must use "other" from the
            // report.
            new OwaspReportParser(report.getPath(), server.url(), "res").generateGrafeasMetadata();

            // Three dependencies, of which only bad.jar has a vulnerability, give one occurrence.
            assertEquals(1, server.occurrences.size());
            assertEquals("/v1alpha1/projects/other/occurrences", server.paths.get(0));
            assertEquals("2026-01-02T03:04:05Z", server.occurrences.get(0).get("createTime"));
            assertEquals("HIGH", ((JSONObject) server.occurrences.get(0).get("vulnerabilityDetails")).get("severity"));
        }
    }

    @Test
    public void missingOrMalformedReportThrows() throws Exception {
        File malformed = tmp.newFile("malformed.json");
        Files.writeString(malformed.toPath(), "{\"projectInfo\": ");
        for (String report : new String[] {malformed.getPath(), new File(tmp.getRoot(), "missing.json").getPath()}) {
            // With "UNKNOWN" no server is needed, and both files fail while parsing, before any
            // upload.
            assertThrows(ScannerException.class, () -> new OwaspReportParser(report, "UNKNOWN", "res").generateGrafeasMetadata());
        }
    }
}
