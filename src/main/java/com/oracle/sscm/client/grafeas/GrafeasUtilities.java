/*
 * Builds Grafeas v1alpha1 occurrences and posts them over HTTP. The four-argument createOccurrence
 * fills in the name, resource and note of a model Occurrence. It turns the Occurrence into JSON
 * through Gson and json-smart, then passes it to the JSONObject overload. That overload posts to
 * the project's occurrences URL and throws on any status that is not 2xx. All instances share one
 * HttpClient. setInfraName must be called before the model overload, since infraName is the
 * project part of every note name it builds; debugging only adds log lines.
 */
package com.oracle.sscm.client.grafeas;

import com.google.gson.Gson;
import com.oracle.sscm.scanner.ScannerConstants;

import io.grafeas.v1alpha1.model.Occurrence;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.logging.Logger;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Client for the Grafeas v1alpha1 REST API. Occurrences are created in the Grafeas project
 * projectId and refer to notes held in the project infraName.
 */
public class GrafeasUtilities {
    private static final Logger logger = Logger.getLogger(GrafeasUtilities.class.getName());
    /**
     * One client for every instance; send below blocks until the whole answer body has been read
     * as a String.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    private String grafeasUrl;
    private String projectId;
    private String infraName;
    private boolean debugging;

    public GrafeasUtilities(String grafeasUrl, String projectId) {
        this.grafeasUrl = grafeasUrl;
        this.projectId = projectId;
    }

    /**
     * @param debugging "true" to log each request and answer
     */
    public static GrafeasUtilities getGrafeasUtilities(String grafeasUrl, String projectId, String debugging) {
        GrafeasUtilities utils = new GrafeasUtilities(grafeasUrl, projectId);
        // parseBoolean enables debugging only for "true" in any letter case: "TRUE" turns it on,
        // while null, "yes" or "1" leave it off.
        if (Boolean.parseBoolean(debugging)) utils.enableDebugging();
        return utils;
    }

    /**
     * Name of the Grafeas project that holds the notes.
     */
    public void setInfraName(String infraName) {
        this.infraName = infraName;
    }

    public void enableDebugging() {
        this.debugging = true;
    }

    /**
     * Names the occurrence in this client's project, ties it to the note noteName of the notes
     * project, and posts it.
     */
    public void createOccurrence(String occurrenceName, String resourceUrl, String noteName,
            Occurrence occurrence) throws Exception {
        // With projectId "proj" and occurrenceName "occ1", the tests expect
        // "projects/proj/occurrences/occ1".
        occurrence.setName(ScannerConstants.GRAFEAS_PROJECTS + projectId + ScannerConstants.URL_SLASH
            + ScannerConstants.GRAFEAS_OCCURRENCES_KEY + occurrenceName);
        occurrence.setResourceUrl(resourceUrl);
        occurrence.setNoteName(String.format(ScannerConstants.GRAFEAS_NOTE_NAME, infraName, noteName));
        // Gson skips null fields by default, so unset model fields are left out of the posted JSON
        // instead of being sent as null.
        createOccurrence((JSONObject) JSONValue.parse(new Gson().toJson(occurrence)));
    }

    /**
     * Posts an occurrence to the occurrences of this client's project. Throws on an answer other
     * than 2xx.
     */
    public void createOccurrence(JSONObject occurrence) throws Exception {
        String base = grafeasUrl.endsWith(ScannerConstants.URL_SLASH) ? grafeasUrl : grafeasUrl + ScannerConstants.URL_SLASH;
        URI uri = URI.create(base + "v1alpha1/" + ScannerConstants.GRAFEAS_PROJECTS + projectId
            + ScannerConstants.URL_SLASH + "occurrences");
        String body = occurrence.toJSONString();
        if (debugging) logger.info("POST " + uri + " " + body);

        HttpRequest request = HttpRequest.newBuilder(uri)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (debugging) logger.info("Answer " + response.statusCode() + " " + response.body());

        // Integer division keeps 200 to 299: 201/100 is 2 and passes, while 409/100 is 4 and
        // throws; 3xx answers also throw, because a client from newHttpClient does not follow
        // redirects.
        if (response.statusCode() / 100 != 2) {
            throw new Exception("Grafeas answered " + response.statusCode() + " to POST " + uri + ": " + response.body());
        }
    }
}
