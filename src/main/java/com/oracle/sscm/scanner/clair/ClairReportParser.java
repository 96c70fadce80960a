/*
 * Turns a Clair JSON vulnerability report into Grafeas PACKAGE_VULNERABILITY occurrences and
 * either uploads them or, when the Grafeas URL is the UNKNOWN sentinel, logs them as JSON.
 * generateGrafeasMetadata runs in phases: it normalizes the report path and URL, parses the report
 * and gets a Grafeas client, builds the list through generateOccurrenceList and
 * createOccurrenceFromVulnerability, then uploads. Parsing, uploading and random ids come from
 * OwaspReportParser. Each phase rethrows any exception as a ScannerException, and clairReportJSON
 * and grafeasUrl are rewritten in place during the run.
 */
package com.oracle.sscm.scanner.clair;

import com.oracle.sscm.client.grafeas.GrafeasUtilities;
import com.oracle.sscm.scanner.ScannerConstants;
import com.oracle.sscm.scanner.ScannerException;
import com.oracle.sscm.scanner.owasp.OwaspReportParser;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Parse a clair image scan report and generate occurrences in grafeas.
 */
public class ClairReportParser implements ClairScannerConstants {
    // Member variables
    private String projectId;
    private String clairReportJSON;
    /**
     * The constructor overwrites this default; the string UNKNOWN is the sentinel that turns
     * posting off.
     */
    private String grafeasUrl = "UNKNOWN";
    private String resourceUrl;
    /**
     * Copied unchanged into the createTime of every occurrence.
     */
    private String createTime;
    private static Logger logger = Logger.getLogger(ClairReportParser.class.getName());

    // Enums
    private enum SeverityLevel {
        /**
         * Declaration order sets the output order, because generateOccurrenceList walks values()
         * from Unknown to Defcon1; each constant name must match a key under Vulnerabilities
         * exactly.
         */
        Unknown,
        Negligible,
        Low,
        Medium,
        High,
        Critical,
        Defcon1
    }

    // Constants
    public static final String GRAFEAS_NOTES_PROJECTID = "sscm-scanner-clair";
    public static final String GRAFEAS_SECURITY_SCAN_AUTHORITY_NAME = "SecurityScan";
    public static final String DEFAULT_CLAIR_SCAN_REPORT_JSON = "clair-scan-report.json";
    /**
     * Passed with length 20 to generateRandomChars to build occurrence ids.
     */
    public static final String RANDOMID_CANDIDATE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"; 

    // Constructor
    ClairReportParser(String projectId, String clairReportJSON, String grafeasUrl, String resourceUrl, String createTime) {
      this.projectId = projectId;
      this.clairReportJSON = clairReportJSON;
      this.grafeasUrl = grafeasUrl;
      this.resourceUrl = resourceUrl;
      this.createTime = createTime;
    }

    // Routines
    private void log(String msg) {
        logger.info(msg);
    }

    /**
     * Generate occurrences from the clair report and upload them into grafeas.
     * If no grafeas URL is configured ("UNKNOWN"), the occurrences are only logged.
     * 
     * projectId is the grafeas project id string.
     * clairReportJSON is the clair report file, or a directory containing
     *                 {@value #DEFAULT_CLAIR_SCAN_REPORT_JSON}.
     * grafeasUrl is the grafeas notes and occurrences repository server URL.
     *
     * @throws ScannerException
     */
    public void generateGrafeasMetadata()
		throws ScannerException {
        boolean postGrafeas = false;
        JSONObject report = null;
        GrafeasUtilities utils = null;
        String projectReportCompleteFileName;

        log("projectId is '" + projectId + "'");
        log("clairReportJSON is '" + clairReportJSON + "'");
        log("grafeasUrl is '" + grafeasUrl + "'");
        log("resourceUrl is '" + resourceUrl + "'");
        log("createTime is '" + createTime + "'");
        log("authorityName is '" + GRAFEAS_SECURITY_SCAN_AUTHORITY_NAME + "'");

        // Sanity check and correction of input parameters
        if (new File(clairReportJSON).isDirectory()) {
            StringBuilder file = new StringBuilder(clairReportJSON);
            if (!clairReportJSON.endsWith(File.separator)) {
                file.append(File.separator);
            }
            clairReportJSON = file.append(DEFAULT_CLAIR_SCAN_REPORT_JSON).toString();
        }

        if (!grafeasUrl.equals("UNKNOWN")) {
            postGrafeas = true;
            // There needs to be a trailing '/' for URI forms
            if (!grafeasUrl.endsWith(ScannerConstants.URL_SLASH)) {
                grafeasUrl = grafeasUrl + ScannerConstants.URL_SLASH;
            }
        }

        // Explain where the work is about to take place.
        if (postGrafeas) {
            StringBuilder main = new StringBuilder();
            main.append("\n").append(ClairReportParser.class.getName());
            main.append(" ").append(clairReportJSON).append(" ").append(grafeasUrl);
            log(main.toString());
        }
        
        // Resolve the full report path for log messages
        projectReportCompleteFileName = clairReportJSON;
        try {
            // The canonical path is used only in log messages; if resolving it fails, the given
            // name is kept, and parsing always reads clairReportJSON.
            projectReportCompleteFileName = new File(clairReportJSON).getCanonicalPath();
        } catch (Exception ignore) { /* keep the given name */ }

        // Open up the clair generated JSON report.
        try {
            if (postGrafeas) { log("Clair image scan report: " + projectReportCompleteFileName); }

            // Any exception from reading the report or building the client is rethrown below as a
            // ScannerException.
            report = OwaspReportParser.parseReport(clairReportJSON);

            if (postGrafeas) {
                // The third argument is true only when the root logger accepts FINEST, which Main
                // sets from -logLevel.
                utils = Logger.getLogger("").isLoggable(Level.FINEST) ?
                    GrafeasUtilities.getGrafeasUtilities(grafeasUrl, projectId, "true") :
                    GrafeasUtilities.getGrafeasUtilities(grafeasUrl, projectId, "false");
                utils.setInfraName(GRAFEAS_NOTES_PROJECTID);

                log("Grafeas {projectsId} for Occurrences: " + projectId);
            }
        } catch (Exception ex) {
            log("Exception: " + ex.toString());
            ex.printStackTrace();
            throw new ScannerException("Exception getting GrafeasUtilities ", ex);
        }

        // Generate the list of occurrences
        JSONObject occurrences = new JSONObject();
        try {
            // A null list means the report had no Vulnerabilities entry; in that case nothing is
            // put under occurrences.
            JSONArray listOccurrences = generateOccurrenceList(report);

            if (listOccurrences != null) {
                occurrences.put("occurrences", listOccurrences);
                if (postGrafeas) {
                    log("Grafeas Occurrences generated: " + listOccurrences.size());
                }
            } else if (postGrafeas) { log("No Grafeas Occurrences generated!"); }
        } catch (Exception ex) {
            log("Exception: " + ex.toString());
            ex.printStackTrace();
            throw new ScannerException("Exception generating grafeas notes and occurrences from owasp report ", ex);
        }
        
        // Upload the list of occurrences
        try {
            // Reading the list back through the wrapper sends both a null list and an empty one to
            // the no-occurrences branch.
            JSONArray listOccurrences = (JSONArray) occurrences.get("occurrences");
            if (listOccurrences != null && listOccurrences.size() > 0) {
                // Without a Grafeas URL nothing is sent, and the whole wrapper is logged as a
                // single JSON string.
                if (postGrafeas) {
                    OwaspReportParser.uploadOccurrenceList(listOccurrences, utils);
                } else { log(occurrences.toJSONString()); }
            } else {
                log("No Occurrences generated from reading file: " + projectReportCompleteFileName);
            }
        } catch (Exception ex) {
            log("Exception: " + ex.toString());
            ex.printStackTrace();
            throw new ScannerException("Exception while generating notes and occurrences", ex);
        }

        if (postGrafeas) { log("\nDone."); }
    }

    /**
     * Generate a list of occurrences from clair report.
     * Returns null if the report has no "Vulnerabilities" entry.
     */
    JSONArray generateOccurrenceList(JSONObject report)
        throws Exception { 
        // Collect vulnerabilities
        JSONObject vulnerabilities = (JSONObject) report.get("Vulnerabilities");

        // Generate occurrences from vulnerabilities
        JSONArray listOccurrences = null;
        JSONObject occurrence;
        if (vulnerabilities != null) {
            // Once Vulnerabilities exists the result is non-null; it is empty when no severity
            // list has entries.
            listOccurrences = new JSONArray();

            for (SeverityLevel sl : SeverityLevel.values()) {
                // Vulnerabilities is an object keyed by severity name: for
                // {"High":[a,b],"Low":[c]} the result is [c,a,b], since Low comes before High.
                // Keys outside the enum are ignored, and a value that is not an array throws
                // ClassCastException to the caller.
                JSONArray listVulnerabilities = (JSONArray) vulnerabilities.get(sl.toString());

                if ((listVulnerabilities != null) && (listVulnerabilities.size() > 0)) {
                    for (Object vul : listVulnerabilities) {
                    	JSONObject vulnerability= (JSONObject) vul;

                        // Create a single occurrence from a single vulnerability
                        occurrence = createOccurrenceFromVulnerability(vulnerability);
                        listOccurrences.add(occurrence);
                    }
                }
            }
        }
        return listOccurrences;
    }
    /* end generateOccurrenceList */

    /*
     * Create a PACKAGE_VULNERABILITY occurrence for a given clair vulnerability.
     */
    JSONObject createOccurrenceFromVulnerability(JSONObject vulnerability) {
      // Collect meta data for the occurrence from for the security vulnerability
      String name = (String) vulnerability.get("Name");
      // An absent field comes back as null and is stored as null, while a value that is not a
      // string throws ClassCastException.
      String namespaceName = (String) vulnerability.get("NamespaceName");
      String description = (String) vulnerability.get("Description");
      String link = (String) vulnerability.get("Link");
      String severity = (String) vulnerability.get("Severity");
      String fixedBy = (String) vulnerability.get("FixedBy");
      String featureName = (String) vulnerability.get("featureName");
    
  	  // Notes sit under the scanner's own project rather than projectId: Name CVE-2017-1234 gives
  	  // projects/sscm-scanner-clair/notes/CVE-2017-1234.
  	  String noteName = String.format(ScannerConstants.GRAFEAS_NOTE_NAME, GRAFEAS_NOTES_PROJECTID, name);

      // Populate the package issue with the extracted data
      JSONObject packageIssue = new JSONObject();
      JSONObject fixedLocation = new JSONObject();
      JSONObject affectedLocation = new JSONObject();
      JSONObject affectedVersion = new JSONObject();
      JSONObject fixedVersion = new JSONObject();
      // The affected version records NamespaceName as its name and FixedBy as its revision, while
      // the fixed version carries only kind MAXIMUM. Filling the inner objects after attaching
      // them works because they are shared references.
      affectedLocation.put("package", featureName);
      affectedLocation.put("version", affectedVersion);
      affectedVersion.put("name", namespaceName);
      affectedVersion.put("revision", fixedBy);
      fixedLocation.put("package", featureName);
      fixedLocation.put("version", fixedVersion);
      fixedVersion.put("kind", "MAXIMUM");

      packageIssue.put("severityName", severity);
      packageIssue.put("affectedLocation", affectedLocation);
      packageIssue.put("fixedLocation", fixedLocation);

      JSONArray listPackageIssues = new JSONArray();
      listPackageIssues.add(packageIssue);

      JSONObject vulnerabilityDetails = new JSONObject();
      // Severity appears both here and inside the single package issue.
      vulnerabilityDetails.put("severity", severity);
      vulnerabilityDetails.put("packageIssue", listPackageIssues);

      JSONObject occurrence = new JSONObject();
      // With projectId demo, the name becomes projects/demo/occurrences/sscm-scanner-clair-
      // followed by the generated suffix.
      String randomId = GRAFEAS_NOTES_PROJECTID + "-" + OwaspReportParser.generateRandomChars(RANDOMID_CANDIDATE_CHARS, 20);
      occurrence.put("name", new StringBuilder().append(ScannerConstants.GRAFEAS_PROJECTS).append(projectId)
        .append(ScannerConstants.URL_SLASH).append(ScannerConstants.GRAFEAS_OCCURRENCES_KEY).append(randomId).toString());
      occurrence.put("resourceUrl", resourceUrl);
      occurrence.put("createTime", createTime);
      occurrence.put("noteName", noteName);
      occurrence.put("kind", "PACKAGE_VULNERABILITY");
      occurrence.put("vulnerabilityDetails", vulnerabilityDetails);
      occurrence.put("link", link);
      occurrence.put("description", description);

      return occurrence;
    }
}
