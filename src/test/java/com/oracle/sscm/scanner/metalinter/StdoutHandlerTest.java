/*
 * Feeds StdoutHandler one line at a time, with a GrafeasTestServer, and checks the summary counts.
 * It also checks the detail occurrences, which are posted only when gometalinter.details is set as
 * the tests expect.
 */
package com.oracle.sscm.scanner.metalinter;

import static org.junit.Assert.*;

import com.oracle.sscm.client.grafeas.GrafeasUtilities;
import com.oracle.sscm.scanner.GrafeasTestServer;
import com.oracle.sscm.scanner.ScannerException;

import java.util.Properties;

import org.junit.Test;

public class StdoutHandlerTest {
    private StdoutHandler handler(GrafeasTestServer server, String details) {
        Properties config = new Properties();
        config.setProperty("gometalinter.details", details);
        // The GrafeasUtilities is built directly and without an infraName; note names are not
        // asserted here.
        return new StdoutHandler("proj", "/dir", "p", config, new GrafeasUtilities(server.url(), "proj"));
    }

    @Test
    public void countsErrorsAndWarningsPerLinterWithoutDetailsUnlessExactlyTrue() throws Exception {
        try (GrafeasTestServer server = new GrafeasTestServer()) {
            // "TRUE" must give no detail occurrences, only the summary, while " true " at 612
            // gives them. The value is therefore expected to match "true" after trimming,
            // case-sensitively.
            StdoutHandler handler = handler(server, "TRUE");
            // A line with two linter tags is expected to count once, under the last tag. That
            // gives E-vet 2 together with the b.go line, and no golint entry.
            handler.handleLine("a.go:1:1:error: x (golint) (vet)");
            handler.handleLine("a.go:2:1:warning: y (vet)");
            handler.handleLine("b.go:3:1:error: z (vet)");
            handler.reportSummary();

            assertEquals(1, server.occurrences.size());
            assertEquals("{\"errors\": {\"E-vet\": \"2\",\"E-Total\": \"2\"},\"warnings\": {\"W-vet\": \"1\",\"W-Total\": \"1\"}}",
                MetalinterScannerTest.summaryMessage(server.occurrences.get(0)));
        }
    }

    @Test
    public void detailsForEachLineAndARefusedOccurrenceFailsTheSummary() throws Exception {
        try (GrafeasTestServer server = new GrafeasTestServer()) {
            StdoutHandler handler = handler(server, " true ");
            handler.handleLine("a.go:1:1:error: x (vet)");
            handler.handleLine("a.go:2:1:warning: y (lll)");
            // The two details were already posted with 200, so only the summary is refused. Posts
            // are numbered per line, detail _1 and _2, while the summary is _1.
            server.status = 409;
            ScannerException ex = assertThrows(ScannerException.class, handler::reportSummary);

            assertEquals("FAILURE: 1 failure(s) encountered", ex.getMessage());
            assertEquals("projects/proj/occurrences/metalinter_detail_p_2", server.occurrences.get(1).get("name"));
            assertEquals("projects/proj/occurrences/metalinter_summary_p_1", server.occurrences.get(2).get("name"));
        }
    }
}
