/*
 * Turns an OWASP Dependency-Check JSON report into Grafeas PACKAGE_VULNERABILITY occurrences, one
 * per vulnerability of each dependency. It posts them, or only logs them when the URL is
 * "UNKNOWN". generateGrafeasMetadata runs parseReport and then generateOccurrenceList.
 * generateOccurrenceList has to run before createOccurrenceFromVulnerability, because it sets
 * projectId and createTime from the report's projectInfo. Those two fields then appear in every
 * occurrence, and projectId also picks the Grafeas project that receives the upload. Notes are
 * looked up by vulnerability name in the fixed project GRAFEAS_NOTES_PROJECTID.
 */
package com.oracle.sscm.scanner.owasp;

import com.oracle.sscm.client.grafeas.GrafeasUtilities;
import com.oracle.sscm.scanner.ScannerConstants;
import com.oracle.sscm.scanner.ScannerException;

import java.io.FileReader;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * Parse an Owasp Dependency-Check JSON report and generate occurrences in grafeas.
 */
public class OwaspReportParser implements OwaspScannerConstants {
  /** Logger. */
  private static Logger logger = Logger.getLogger(OwaspReportParser.class.getName());
  /**
   * Shared by every call to generateRandomChars.
   */
  private static final SecureRandom random = new SecureRandom();

  public static final String GRAFEAS_NOTES_PROJECTID = "sscm-scanner-owasp";
  /** Pool for the 20-character random suffix of each occurrence name. */
  public static final String RANDOMID_CANDIDATE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

  private String reportFile;
  /** "UNKNOWN" means no Grafeas server; occurrences are then only logged. */
  private String grafeasUrl;
  private String resourceUrl;
  /** Taken from the report's projectInfo. */
  private String projectId;
  private String createTime;

  public OwaspReportParser(String reportFile, String grafeasUrl, String resourceUrl) {
    this.reportFile = reportFile;
    this.grafeasUrl = grafeasUrl;
    this.resourceUrl = resourceUrl;
  }

  /**
   * Generate occurrences from the owasp report and upload them into grafeas.
   * If no grafeas URL is configured ("UNKNOWN"), the occurrences are only logged.
   */
  public void generateGrafeasMetadata() throws ScannerException {
    JSONArray listOccurrences;
    try {
      // A missing file, bad JSON, a top level that is not an object (ClassCastException) or a
      // missing projectInfo (NullPointerException) all end up here. Each is wrapped with the
      // report's path.
      listOccurrences = generateOccurrenceList(parseReport(reportFile));
    } catch (Exception ex) {
      throw new ScannerException("Exception generating grafeas occurrences from owasp report " + reportFile, ex);
    }
    logger.info("Grafeas {projectsId} for Occurrences: " + projectId + ", occurrences generated: " + listOccurrences.size());

    if (listOccurrences.isEmpty()) {
      logger.info("No Occurrences generated from reading file: " + reportFile);
      return;
    }
    try {
      // An exact, case-sensitive match; any other value is used as the server URL.
      if (grafeasUrl.equals("UNKNOWN")) {
        logger.info(listOccurrences.toJSONString());
      } else {
        // Request logging is switched on only when the root logger is loggable at FINEST.
        // String.valueOf gives "true" or "false", which getGrafeasUtilities parses back.
        GrafeasUtilities utils = GrafeasUtilities.getGrafeasUtilities(grafeasUrl, projectId,
            String.valueOf(Logger.getLogger("").isLoggable(Level.FINEST)));
        utils.setInfraName(GRAFEAS_NOTES_PROJECTID);
        uploadOccurrenceList(listOccurrences, utils);
      }
    } catch (Exception ex) {
      throw new ScannerException("Exception while generating notes and occurrences", ex);
    }
  }

  /**
   * One occurrence per vulnerability of each dependency.
   */
  JSONArray generateOccurrenceList(JSONObject report) {
    JSONObject projectInfo = (JSONObject) report.get("projectInfo");
    // The project comes from the report and not from the constructor. A report named "other" posts
    // to /v1alpha1/projects/other/occurrences.
    projectId = (String) projectInfo.get("name");
    createTime = (String) projectInfo.get("reportDate");

    JSONArray listOccurrences = new JSONArray();
    JSONArray dependencies = (JSONArray) report.get("dependencies");
    // A missing dependencies array or vulnerabilities array is skipped, just like an empty one.
    // For example, three dependencies of which only one has one vulnerability give one occurrence.
    if (dependencies != null) {
      for (Object dep : dependencies) {
        JSONObject dependency = (JSONObject) dep;
        JSONArray vulnerabilities = (JSONArray) dependency.get("vulnerabilities");
        if (vulnerabilities != null) {
          for (Object vul : vulnerabilities) {
            listOccurrences.add(createOccurrenceFromVulnerability((String) dependency.get("fileName"), (JSONObject) vul));
          }
        }
      }
    }
    return listOccurrences;
  }

  /**
   * Create a PACKAGE_VULNERABILITY occurrence for a vulnerability found in the file fileName.
   */
  JSONObject createOccurrenceFromVulnerability(String fileName, JSONObject vulnerability) {
    // The report's severity text, such as "HIGH", is copied unchanged into both
    // vulnerabilityDetails.severity and packageIssue.severityName.
    String severity = (String) vulnerability.get("severity");

    JSONObject affectedLocation = new JSONObject();
    affectedLocation.put("package", fileName);
    JSONObject packageIssue = new JSONObject();
    packageIssue.put("severityName", severity);
    packageIssue.put("affectedLocation", affectedLocation);
    JSONArray listPackageIssues = new JSONArray();
    listPackageIssues.add(packageIssue);

    JSONObject vulnerabilityDetails = new JSONObject();
    vulnerabilityDetails.put("severity", severity);
    vulnerabilityDetails.put("packageIssue", listPackageIssues);

    JSONObject occurrence = new JSONObject();
    // For project "proj" the name is "projects/proj/occurrences/sscm-scanner-owasp-" followed by
    // 20 random characters drawn from 36, which is about 1.3e31 choices. Nothing checks for
    // duplicates.
    occurrence.put("name", ScannerConstants.GRAFEAS_PROJECTS + projectId + ScannerConstants.URL_SLASH
        + ScannerConstants.GRAFEAS_OCCURRENCES_KEY + GRAFEAS_NOTES_PROJECTID + "-"
        + generateRandomChars(RANDOMID_CANDIDATE_CHARS, 20));
    occurrence.put("resourceUrl", resourceUrl);
    occurrence.put("createTime", createTime);
    // A vulnerability named "CVE-1" is tied to the note projects/sscm-scanner-owasp/notes/CVE-1.
    occurrence.put("noteName", String.format(ScannerConstants.GRAFEAS_NOTE_NAME, GRAFEAS_NOTES_PROJECTID, vulnerability.get("name")));
    occurrence.put("kind", "PACKAGE_VULNERABILITY");
    occurrence.put("vulnerabilityDetails", vulnerabilityDetails);
    // The value is copied as-is; a vulnerability without a description puts a null value under
    // this key.
    occurrence.put("description", vulnerability.get("description"));
    return occurrence;
  }

  /**
   * Read a JSON report file whose top level is an object.
   */
  public static JSONObject parseReport(String file) throws Exception {
    try (Reader in = new FileReader(file)) {
      // MODE_RFC4627 is strict, so a truncated file such as {"projectInfo": throws a parse error.
      // A top-level array fails on the cast.
      return (JSONObject) new JSONParser(JSONParser.MODE_RFC4627).parse(in);
    }
  }

  /**
   * Post each occurrence of the list; the first failure ends the upload.
   */
  public static void uploadOccurrenceList(JSONArray listOccurrences, GrafeasUtilities utils) throws Exception {
    // Occurrences are posted one at a time, in list order, without retries. Those posted before a
    // failure stay on the server.
    for (Object occurrence : listOccurrences) {
      utils.createOccurrence((JSONObject) occurrence);
    }
  }

  /**
   * A length of 0 gives an empty string. An empty candidateChars makes nextInt(0) throw
   * IllegalArgumentException once length is above 0.
   */
  public static String generateRandomChars(String candidateChars, int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      sb.append(candidateChars.charAt(random.nextInt(candidateChars.length())));
    }
    return sb.toString();
  }
}
