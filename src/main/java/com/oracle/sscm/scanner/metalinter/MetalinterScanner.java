/*
 * Runs the Metalinter executable over a Go project directory, or replays a saved report instead,
 * and passes each output line to a StdoutHandler. The handler counts issues and records them as
 * Grafeas occurrences. The public scanProject builds the Grafeas client from configuration and
 * delegates to the package-level overload. That overload checks the executable, builds the command
 * line, runs it or reads the report, and then asks the handler for its summary, which throws if
 * any line or occurrence failed.
 */
package com.oracle.sscm.scanner.metalinter;

import com.oracle.sscm.client.grafeas.GrafeasUtilities;
import com.oracle.sscm.scanner.ProjectScanner;
import com.oracle.sscm.scanner.ScannerException;
import com.oracle.sscm.scanner.util.LineHandler;
import com.oracle.sscm.scanner.util.ProcessHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Metalinter Project Scanner.
 */
public class MetalinterScanner implements ProjectScanner, MetalinterScannerConstants {
    private static final Logger logger = Logger.getLogger(MetalinterScanner.class.getName());

    // Property naming an already captured Metalinter report to read instead of running the scan:
    private static final String METALINTER_REPORT_FILE_PROP = "_INTERNAL_metalinterReport";
    
    private static final String METALINTER_PROJECT_NAME = "metalinter-scanner";    
    
    public String getName() {
        return METALINTER_NAME;
    }
    public String getDescription() {
        return METALINTER_DESCRIPTION;
    }
    
    public void scanProject(String projectName, String projectDirectory, String occurrencePrefix, 
            Properties config) throws ScannerException {        
        // The client is bound to the scanned project's name and the GRAFEAS_URL_PROP setting.
        // Client debugging follows the root logger, so it is turned on only when that logger
        // accepts FINEST.
        GrafeasUtilities grafeasUtils = new GrafeasUtilities(config.getProperty(GRAFEAS_URL_PROP), projectName);
        grafeasUtils.setInfraName(METALINTER_PROJECT_NAME);
        if (Logger.getLogger("").isLoggable(Level.FINEST)) {
            grafeasUtils.enableDebugging();
        }
        
        scanProject(projectName, projectDirectory, occurrencePrefix, config, grafeasUtils);
    }
    
    /**
     * Takes the Grafeas client as a parameter, so a caller in this package can supply one instead
     * of having it built from config.
     */
    void scanProject(String projectName, String projectDirectory, String occurrencePrefix, 
            Properties config, GrafeasUtilities grafeasUtils) throws ScannerException {
        logger.info("Metalinter Scanning project " + projectName + " in " + projectDirectory);
        long startTime = System.currentTimeMillis();
        
        String pgm = config.getProperty(MetalinterScannerConstants.METALINTER_EXEC_PROP, 
                                        MetalinterScannerConstants.METALINTER_EXEC_DEFAULT);
        if (pgm == null) {
            throw new ScannerException("Metalinter executable not specified with " + 
                                        MetalinterScannerConstants.METALINTER_EXEC_PROP + " property");
        }
        File path = new File(pgm);        
        // canExecute is false both for a missing file and for one without execute permission, so
        // one check covers both cases.
        if (! path.canExecute()) {
            throw new ScannerException("Metalinter executable " + path + " does not exist or is not executable");
        }
        
        String args = config.getProperty(MetalinterScannerConstants.METALINTER_ARGS_PROP);
        List<String> list = new ArrayList<String>();
        list.add(path.getAbsolutePath());
        if (args != null) {
            // Arguments are split on single spaces and blank tokens are dropped, so "-j 4  --fast"
            // gives -j, 4, --fast. A quoted argument containing spaces is split apart too.
            for (String token : args.split(" ")) {
                token = token.trim();
                if (token.length() > 0) list.add(token);
            }
        }
        // Add the directory of the project to scan
        list.add(projectDirectory + "/...");
        // For directory /src/app and args "-j 4", the command becomes [absolute executable path,
        // -j, 4, /src/app/...]. The trailing /... is Go's pattern for a directory and every
        // package beneath it.
        String[] cmdargs = list.toArray(new String[0]);
        
        StdoutHandler stdoutHandler = new StdoutHandler(
                METALINTER_PROJECT_PREFIX+projectName, projectDirectory,
                occurrencePrefix, config, grafeasUtils);
        try {
            // Allow the scan results to be supplied by an already captured report 
            if (! usingMetalinterReportDirectly(config, stdoutHandler)) {
                ProcessHelper.executeProgram(cmdargs, null, projectDirectory, stdoutHandler, LineHandler.DEFAULT_STDERR_HANDLER, -1);
            }
        } catch (Exception ex) {
            // Wraps process and report-reading errors and keeps the cause. When this throws,
            // reportSummary is never reached, so no summary occurrence is written.
            throw new ScannerException(ex.getMessage(), ex);
        }
        
        stdoutHandler.reportSummary();
        long endTime = System.currentTimeMillis();
        logger.info("Metalinter Scan on project " + projectName + " completed in " +
            (endTime - startTime) + " ms");
    }
    
    /**
     * check if reading results from an artifact report.
     */
    private boolean usingMetalinterReportDirectly(Properties config, StdoutHandler handler) throws IOException
    {
        // When the property is set, the executable is not run at all. Every line of the file goes
        // through the same handler as live output would, and a missing or unreadable file surfaces
        // as an IOException.
        String file = config.getProperty(METALINTER_REPORT_FILE_PROP);
        if (file != null) {
            try(BufferedReader in = new BufferedReader(new FileReader(file))) {
                String line;
                while (null != (line = in.readLine())) {
                    handler.handleLine(line);
                }
            }
            
            return true;
        }
        
        return false;
    }
}
