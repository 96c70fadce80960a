/*
 * Checks GrafeasUtilities against GrafeasTestServer. The model overload must post to the project's
 * occurrences path with name, note and resource filled in. An answer that is not 2xx must throw
 * with the status code in the message.
 */
package com.oracle.sscm.client.grafeas;

import static org.junit.Assert.*;

import com.oracle.sscm.scanner.GrafeasTestServer;

import io.grafeas.v1alpha1.model.Occurrence;

import net.minidev.json.JSONObject;

import org.junit.Test;

public class GrafeasUtilitiesTest {
    @Test
    public void createOccurrencePostsTheNamedOccurrence() throws Exception {
        try (GrafeasTestServer server = new GrafeasTestServer()) {
            // This base URL ends in a slash while the one at 283 does not, so the two tests cover
            // both branches of the slash handling.
            GrafeasUtilities utils = new GrafeasUtilities(server.url() + "/", "proj");
            utils.setInfraName("notes-project");
            Occurrence occurrence = new Occurrence();
            occurrence.setKind(Occurrence.KindEnum.DISCOVERY);
            utils.createOccurrence("occ1", "res://x", "note1", occurrence);

            assertEquals("/v1alpha1/projects/proj/occurrences", server.paths.get(0));
            JSONObject posted = server.occurrences.get(0);
            assertEquals("projects/proj/occurrences/occ1", posted.get("name"));
            assertEquals("projects/notes-project/notes/note1", posted.get("noteName"));
            assertEquals("res://x", posted.get("resourceUrl"));
            // Gson writes the enum as its constant name.
            assertEquals("DISCOVERY", posted.get("kind"));
        }
    }

    @Test
    public void answerOtherThan2xxThrows() throws Exception {
        try (GrafeasTestServer server = new GrafeasTestServer()) {
            server.status = 409;
            GrafeasUtilities utils = GrafeasUtilities.getGrafeasUtilities(server.url(), "proj", "true");
            // The server answers 409 to anything, so an empty body is enough. Passing "true" runs
            // the debugging log path as well.
            Exception ex = assertThrows(Exception.class, () -> utils.createOccurrence(new JSONObject()));
            assertTrue(ex.getMessage(), ex.getMessage().contains("409"));
        }
    }
}
