/*
 * Checks that ClairReportParser posts one occurrence per entry in a Clair report's severity lists.
 * It must post none when the Vulnerabilities object is missing or when all its lists are empty.
 */
package com.oracle.sscm.scanner.clair;

import static org.junit.Assert.*;

import com.oracle.sscm.scanner.GrafeasTestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClairReportParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call overwrites the same report file and starts a fresh server, so the count covers
     * only that report.
     */
    private int posted(String report) throws Exception {
        Files.writeString(new File(tmp.getRoot(), "clair-scan-report.json").toPath(), report);
        try (GrafeasTestServer server = new GrafeasTestServer()) {
            // A directory stands for the report file of the default name in it.
            new ClairReportParser("proj", tmp.getRoot().getPath(), server.url(), "res", "now").generateGrafeasMetadata();
            return server.occurrences.size();
        }
    }

    @Test
    public void reportWithoutVulnerabilitiesOrWithEmptySeveritiesGivesNone() throws Exception {
        assertEquals(0, posted("{\"LayerCount\": 1}"));
        assertEquals(0, posted("{\"Vulnerabilities\": {\"High\": [], \"Low\": []}}"));
        assertEquals(1, posted("{\"Vulnerabilities\": {\"High\": [], \"Low\": [{\"Name\": \"CVE-1\"}]}}"));
    }
}
