/*
 * Runs OwaspScanner with the dependency-check.sh program under stubs, against a target folder
 * holding three jar files. It compares the posted occurrences with the report the program left in
 * that folder.
 */
package com.oracle.sscm.scanner.owasp;

import static org.junit.Assert.*;

import com.oracle.sscm.scanner.GrafeasTestServer;
import com.oracle.sscm.scanner.ScannerException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OwaspScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the affected package of the first packageIssue, which the parser fills from the
     * dependency's fileName.
     */
    private static Object affectedPackage(JSONObject occurrence) {
        JSONArray issues = (JSONArray) ((JSONObject) occurrence.get("vulnerabilityDetails")).get("packageIssue");
        return ((JSONObject) ((JSONObject) issues.get(0)).get("affectedLocation")).get("package");
    }

    @Test
    public void scanCreatesOneOccurrencePerVulnerability() throws Exception {
        File target = tmp.newFolder("proj", "target");
        // Each jar's contents are just its name. The expected result has three occurrences across
        // two of the jars and none for clean-1.0.jar.
        for (String jar : new String[] {"log4j-core-2.14.1.jar", "commons-collections-3.2.1.jar", "clean-1.0.jar"}) {
            Files.writeString(new File(target, jar).toPath(), jar);
        }
        try (GrafeasTestServer server = new GrafeasTestServer()) {
            Properties config = new Properties();
            config.setProperty("owasp.exec", new File("stubs/dependency-check.sh").getAbsolutePath());
            config.setProperty("owasp.args", "--format JSON");
            config.setProperty("grafeas.url", server.url());
            // projectDir is the parent of target, yet the report is expected inside target.
            new OwaspScanner().scanProject("proj", target.getParent(), "o", config);

            // The date is read back from the report itself, so the check holds whatever date the
            // program writes.
            String reportDate = (String) ((JSONObject) OwaspReportParser.parseReport(
                new File(target, "dependency-check-report.json").getPath()).get("projectInfo")).get("reportDate");
            List<String> found = server.occurrences.stream().map(o -> o.get("noteName") + " " + affectedPackage(o))
                .sorted().collect(Collectors.toList());
            assertEquals(List.of("projects/sscm-scanner-owasp/notes/CVE-2015-7501 commons-collections-3.2.1.jar",
                "projects/sscm-scanner-owasp/notes/CVE-2021-44228 log4j-core-2.14.1.jar",
                "projects/sscm-scanner-owasp/notes/CVE-2021-45046 log4j-core-2.14.1.jar"), found);
            for (JSONObject occurrence : server.occurrences) {
                // Only the prefix can be checked, because the name ends in a random suffix.
                assertTrue(((String) occurrence.get("name")).startsWith("projects/proj/occurrences/sscm-scanner-owasp-"));
                assertEquals(reportDate, occurrence.get("createTime"));
                assertEquals("git.example/sscm/proj", occurrence.get("resourceUrl"));
            }
        }
    }

    @Test
    public void missingExecutableFailsTheScan() {
        ScannerException ex = assertThrows(ScannerException.class,
            () -> new OwaspScanner().scanProject("proj", tmp.getRoot().getPath(), "o", new Properties()));
        assertEquals("Owasp executable not specified with owasp.exec property", ex.getMessage());
    }
}
