package com.oracle.sscm.scanner.owasp;

import com.oracle.sscm.scanner.ScannerConstants;

/**
 * Owasp scanner constants (configuration parameter names, etc.)
 */
public interface OwaspScannerConstants extends ScannerConstants {
	/**
	 * Interface fields are implicitly public static final. OwaspScanner reaches them unqualified
	 * by implementing this interface.
	 */
	static final String OWASP_SCANNER_NAME = "Owasp";
	/**
	 * Free text returned by getDescription(); it is shown to users, not parsed.
	 */
	static final String OWASP_SCANNER_DESCRIPTION = 
	    "Run Owasp Dependency-Check and parse the report. " + 
	    "See https://www.owasp.org/index.php/OWASP_Dependency_Check";

  /* Owasp scanner configuration properties */

  /** Property specifying Owasp executable dependency-check.sh or dependency-check.bat */
  static final String OWASP_EXEC_PROP = "owasp.exec";
  
  /** Property specifying Owasp scanning directories/files */
  static final String OWASP_SCAN_PROP = "owasp.scan";

  /** Property specifying Owasp output directory */
  static final String OWASP_OUT_PROP = "owasp.out";

  /** Property specifying arguments that are passed to Owasp */
  static final String OWASP_ARGS_PROP = "owasp.args";
  
  /* Owasp dependency-check.sh or dependency-check.bat command-line arguments */

  /** Argument specifying the --project arg of Owasp */
  static final String OWASP_PROJECT_ARG = "--project";
  
  /** Argument specifying the --scan arg of Owasp */
  static final String OWASP_SCAN_ARG = "--scan";
  
  /** Default scan path for Owasp */
  static final String OWASP_DEFAULT_SCAN = "target/*.jar";
  
  /** Argument specifying the --out arg of Owasp */
  static final String OWASP_OUT_ARG = "--out";
  
  /** Default output directory for Owasp */
  static final String OWASP_DEFAULT_OUT = "target";
  
  /** File name of the JSON report Owasp writes to the output directory */
  static final String OWASP_REPORT_FILE = "dependency-check-report.json";
}
