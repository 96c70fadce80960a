/*
 * Turns Metalinter output lines into per-linter error and warning counts and, when enabled, one
 * Grafeas occurrence per issue, then writes one summary occurrence. handleLine is called per line
 * before reportSummary, which reads the accumulated counts and the failure total. Lines that fail
 * to parse and occurrences that can't be created are logged and counted rather than thrown.
 * reportSummary turns a nonzero count into a ScannerException after the summary has been
 * attempted. Occurrence names come from per-instance counters appended to prefixes built from the
 * occurrence prefix.
 */
package com.oracle.sscm.scanner.metalinter;

import com.oracle.sscm.client.grafeas.GrafeasUtilities;
import com.oracle.sscm.scanner.Main;
import com.oracle.sscm.scanner.ScannerException;
import com.oracle.sscm.scanner.util.LineHandler;

import io.grafeas.v1alpha1.model.Discovered;
import io.grafeas.v1alpha1.model.Occurrence;
import io.grafeas.v1alpha1.model.Operation;
import io.grafeas.v1alpha1.model.Status;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StdoutHandler implements LineHandler, MetalinterScannerConstants {
    private static Logger logger = Logger.getLogger(StdoutHandler.class.getName());

    /**
     * Group 1 is the text before ":warning: " or ":error: ", group 2 the kind, group 3 the message
     * and group 4 the text in the closing parentheses. For "a.go:3:1:warning: unused x (vet)"
     * these are "a.go:3:1", "warning", "unused x " and "vet". A line must end with ')' to match.
     */
    private static final String PATTERN = "(.*):(warning|error): (.*)\\((.*)\\)$";
    private String projectName;
    private String projectDirectory;
    private Properties config;
    private Pattern pattern;
    // Maps linter name to the number of occurrences found 
    private Map<String, Integer> errorCounts = new TreeMap<String, Integer>();
    /**
     * TreeMap keeps linters sorted, which fixes the order of entries in the summary JSON.
     */
    private Map<String, Integer> warningCounts = new TreeMap<String, Integer>();
    // Prefix to use when generating the summary occurrence names
    private String summaryOccurrencePrefix;
    // Prefix to use when generating the detail occurrence names
    private String detailOccurrencePrefix;
    private int summaryOccurrenceCount = 0;
    private int detailOccurrenceCount = 0;
    private boolean captureDetails;
    
    /**
     * Counts unparsed lines plus failed occurrence creations, and is checked at the end of
     * reportSummary.
     */
    private int failureCount;
    private GrafeasUtilities grafeasUtils;

    /**
     * @param grafeasUtils    Grafeas client to use when creating the various occurrences.
     */
    StdoutHandler(String projectName, String projectDirectory, String occurrencePrefix, Properties config,
                  GrafeasUtilities grafeasUtils) {
        this.projectName = projectName;
        this.projectDirectory = projectDirectory;
        // With occurrence prefix "run7", summary names are metalinter_summary_run7_1, _2 and so
        // on, and detail names are metalinter_detail_run7_1 and so on.
        this.summaryOccurrencePrefix = "metalinter_summary_"+occurrencePrefix+"_";
        this.detailOccurrencePrefix = "metalinter_detail_"+occurrencePrefix+"_";
        this.config = config;
        try {
            this.pattern = Pattern.compile(PATTERN);
        } catch (PatternSyntaxException pe) {
            pe.printStackTrace();
        }
        String val = config.getProperty(MetalinterScannerConstants.METALINTER_DETAILS_PROP);
        // Details are on only when the trimmed property is exactly "true". Any other value,
        // including different capitalisation, leaves them off.
        if (val != null && val.trim().equals("true")) this.captureDetails = true;
        this.grafeasUtils = grafeasUtils;
    }
    
    /**
     * Increment the scan result count for the specified linter
     */
    private void incrementCount(Map<String, Integer> counts, String linter) {
        Integer c = counts.get(linter);
        // Increment the reported number of occurrences for this linter
        if (c != null) c = c + 1;
        else c = 1;

        counts.put(linter, c);        
    }
    
    public void handleLine(String line) {
        Matcher m = pattern.matcher(line);
        
        if (m.matches()) {
            ScanRecord record = new ScanRecord(m.group(1), m.group(2), m.group(3), m.group(4));
            // Anything other than "error" is counted as a warning, and the pattern only admits
            // these two kinds.
            if (record.getKind().equals("error")) incrementCount(errorCounts, record.getLinter());
            else {
                incrementCount(warningCounts, record.getLinter());
            }
            
            if (captureDetails) {
                try {
                    if (logger.isLoggable(Level.INFO)) {
                        // detailOccurrenceCount+1 is the number the next detail name will receive,
                        // so this log line can be matched to its occurrence.
                        logger.info("[" + (detailOccurrenceCount+1) + "] Creating detail with: " + line);
                    }
                    // A creation failure is counted and logged, so one bad occurrence doesn't stop
                    // later lines from being processed.
                    reportScanDetail(record);
                }
                catch (Exception ex) { error("Unable to create occurrence for line: " + line, ex); }
            }
        } else {
            // Every non-matching line, blank ones included, raises failureCount and so makes
            // reportSummary throw.
            error("Unable to parse line: " + line);
        }
    }
    
    /**
     * Create a Grafeas occurrence based on this specific scan detail
     * @param record
     * @throws Exception
     */
    private void reportScanDetail(ScanRecord record) throws Exception {
        Occurrence occurrence = buildOccurrence(record.toString());
        
        grafeasUtils.createOccurrence(detailOccurrenceName(), getDetailUrl(),
            METALINTER_DETAIL_NOTE_NAME, occurrence);        
    }
    
    /**
     * Generate a Grafeas occurrence that summarizes the overall scan results
     * @throws ScannerException If any issue occurred processing the scan results (even if < 100% failure)
     */
    void reportSummary() throws ScannerException {
        if (Main.isDebugEnabled()) Main.debug("#### Project summary for " + projectName);
        StringBuilder sb = new StringBuilder();
        // For errors {golint: 2, vet: 1} and no warnings, the message is {"errors": {"E-golint":
        // "2","E-vet": "1","E-Total": "3"},"warnings": {"W-Total": "0"}}. Each linter entry ends
        // in a comma because a Total entry always follows it, and counts are written as strings.
        sb.append("{\"errors\": {");
        int total = 0;
        Iterator<String> it = errorCounts.keySet().iterator();
        while (it.hasNext()) {
            String linter = it.next();
            total += errorCounts.get(linter);
            sb.append("\"E-").append(linter).append("\": \"").append(errorCounts.get(linter).toString()).append("\",");            
        }
        
        sb.append("\"E-Total\": \""+total+"\"},");
        
        // Warnings
        total = 0;
        // total was reset above so the warning sum doesn't include errors.
        sb.append("\"warnings\": {");
        it = warningCounts.keySet().iterator();
        while (it.hasNext()) {
            String linter = it.next();
            total += warningCounts.get(linter);
            sb.append("\"W-").append(linter).append("\": \"").append(warningCounts.get(linter).toString()).append("\",");            
        }
        
        sb.append("\"W-Total\": \""+total+"\"}}");
        
        String message = sb.toString();
        if (Main.isDebugEnabled()) Main.debug("Result: " + message);        
        
        Occurrence occurrence = buildOccurrence(message);
        try {
            // A failure here is counted rather than thrown, so the log line and the failure check
            // below still run.
            grafeasUtils.createOccurrence(summaryOccurrenceName(), getSummaryUrl(), METALINTER_SUMMARY_NOTE_NAME,
                occurrence);
        }
        catch (Exception ex) { error("Unable to create summary occurrence", ex); }
        
        // Both counts are names handed out, which happens before each create call, so they include
        // attempts that failed.
        logger.info("Created " + summaryOccurrenceCount + " summary occurrence and " + detailOccurrenceCount + " detail occurrence(s)");
        
        // If any failures occurred, report them now as an error
        if (failureCount > 0) throw new ScannerException("FAILURE: " + failureCount + " failure(s) encountered");
    }
    
   
    /**
     * Builds a DISCOVERY occurrence whose operation is marked done, with metadata and response
     * null. The same shape serves both detail and summary messages.
     */
    private Occurrence buildOccurrence(String message) {
        // Populate the new Occurrence
        Occurrence occurrence = new Occurrence();
        Discovered discovered = new Discovered();
        Operation operation = new Operation();

        occurrence.setKind(Occurrence.KindEnum.DISCOVERY);
        occurrence.setDiscovered(discovered);
        discovered.setOperation(operation);
        operation.done(true);
        // The scan message is carried in the Operation's Status
        Status status = new Status();
        status.setMessage(message);
        
        operation.setError(status);
        operation.setMetadata(null);
        operation.setResponse(null);
        
        return occurrence;
    }
    
    /**
     * 
     * @return resource URL used for the summary occurrence
     */
    private String getSummaryUrl() {
        return "scm.example/tools/lint-scanner";
    }
    
    private String summaryOccurrenceName() {
        // The counter is incremented before use, so the first name ends in _1.
        summaryOccurrenceCount += 1;
        return summaryOccurrencePrefix + summaryOccurrenceCount;
    }
    
    private String getDetailUrl() {
        // Summary and detail occurrences use the same resource URL.
        return "scm.example/tools/lint-scanner";
    }
    
    private String detailOccurrenceName() {
        detailOccurrenceCount += 1;
        return detailOccurrencePrefix + detailOccurrenceCount;
    }    
    private void error(String msg, Throwable th) {
        // Both error overloads add to failureCount, and this one also logs the throwable.
        failureCount += 1;
        logger.log(Level.SEVERE, msg, th);
    }
    
    private void error(String msg) {
        failureCount += 1;
        logger.log(Level.SEVERE, msg);
    }
    
    /**
     * Holds the four groups captured by PATTERN. Its toString is the message of a detail
     * occurrence.
     */
    static class ScanRecord {
        private String source;
        private String kind;
        private String message;
        private String linter;
        
        ScanRecord(String source, String kind, String message, String linter) {
            this.source = source;
            this.kind = kind;
            this.message = message;
            this.linter = linter;
        }
        public String getSource() { return this.source; }
        public String getKind() { return this.kind; }
        public String getMessage() { return this.message; }
        public String getLinter() { return this.linter; }
        public String toString() {
            // For the example line at PATTERN this gives ScanRecord{linter=vet, kind=warning,
            // source=a.go:3:1, message=unused x }.
            return "ScanRecord{linter=" + linter + ", kind=" + kind + ", source=" + source +    
                ", message=" + message + "}";
        }
    }
}
