package com.oracle.sscm.scanner.owasp;

import com.oracle.sscm.scanner.ProjectScanner;
import com.oracle.sscm.scanner.ScannerException;
import com.oracle.sscm.scanner.util.LineHandler;
import com.oracle.sscm.scanner.util.ProcessHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Owasp scanner implementation.
 */
public class OwaspScanner implements ProjectScanner, OwaspScannerConstants {
	/** Logger. */
	private static final Logger logger = Logger.getLogger(OwaspScanner.class.getName());

	/**
	 * Get scanner name.
	 * 
	 * @return scanner name
	 */
	public String getName() {
	  return OWASP_SCANNER_NAME;
	}

	/**
	 * Get scanner description.
	 * 
	 * @return scanner description
	 */
	public String getDescription() {
	  return OWASP_SCANNER_DESCRIPTION;
	}

	/**
	 * Scan a project in a workspace directory and create corresponding metadata occurrences in the metadata API.
	 * 
	 * @param projectName project name
	 * @param projectDirectory project directory
	 * @param occurrencePrefix metadata occurrence prefix
	 * @param config scanner configuration
	 * @throws ScannerException if the scan fails.
	 */
	public void scanProject(String projectName, String projectDirectory, String occurrencePrefix,
	    Properties config) throws ScannerException {
    logger.info("Owasp Scanning project " + projectName + " in " + projectDirectory);

    // Get the Owasp executable dependency-check.sh, or dependency-check.bat 
    String owaspExec = config.getProperty(OWASP_EXEC_PROP);
    // owasp.exec has no default, so a missing property fails here before any process is started.
    if (owaspExec == null) {
      throw new ScannerException("Owasp executable not specified with " + OWASP_EXEC_PROP + " property");
    }
    
    File path = new File(owaspExec);
    // canExecute() is false both for a missing file and for one without execute permission, so
    // this one check covers both cases.
    if (!path.canExecute()) {
      throw new ScannerException("Owasp executable " + path + " does not exist or is not executable");
    }

    // Get the Owasp directories/jar files to scan
    String owaspScan = projectDirectory + "/" + config.getProperty(OWASP_SCAN_PROP, OWASP_DEFAULT_SCAN);
    logger.info("Owasp scanning directories/files: " + owaspScan);
    
    // Owasp output directory
    String owaspOut = config.getProperty(OWASP_OUT_PROP, OWASP_DEFAULT_OUT);
    
    // The location of owasp report file
    String owaspReportFile = projectDirectory + "/" + owaspOut + "/" + OWASP_REPORT_FILE;
    logger.info("Owasp scan report " + owaspReportFile + " will be created.");
    
    // Other arguments to pass to Owasp
    String args = config.getProperty(OWASP_ARGS_PROP);
    
    // Build the owasp command
    List<String> list = new ArrayList<String>();
    list.add(path.getAbsolutePath());
    list.add(OWASP_PROJECT_ARG);
    list.add(projectName);
    list.add(OWASP_SCAN_ARG);
    list.add(owaspScan);
    list.add(OWASP_OUT_ARG);
    list.add(owaspOut);
    if (args != null) {
      // split the arguments by spaces
      for (String s : args.split(" ")) {
        s = s.trim();
        if (s.length() > 0) list.add(s);
      }
    }
    String[] cmdargs = list.toArray(new String[0]);

    // the simplest "line handler" that prints lines to stdout
    LineHandler slHandler = new SimpleLineHandler(OWASP_SCANNER_NAME, projectName);

    try {
      logger.info("Start owasp dependency-check scanning ...");
      // Run owasp dependency-check.sh
      ProcessHelper.executeProgram(cmdargs, null, projectDirectory, slHandler, 
          LineHandler.DEFAULT_STDERR_HANDLER, -1);
      
      logger.info("Finished owasp dependency-check scanning.");
    }
    catch (Exception ex) {
      // Callers only ever see ScannerException; the original exception is kept as the cause.
      throw new ScannerException(ex.getMessage(), ex);
    }
    
    String grafeasUrl = config.getProperty(GRAFEAS_URL_PROP);
    // grafeas.url is optional; a fixed marker is passed to the parser instead of null.
    if (grafeasUrl == null) grafeasUrl = "UNKNOWN";
    String resourceUrl = "git.example/sscm/" + projectName;
    
    try {
      logger.info("Start parsing owasp dependency-check report ...");    
      OwaspReportParser parser = new OwaspReportParser(owaspReportFile, grafeasUrl, resourceUrl);
      parser.generateGrafeasMetadata();
      logger.info("Finished parsing owasp dependency-check report.");
    }
    catch (Exception ex) {
      throw new ScannerException(ex.getMessage(), ex);
    }
  }

}
