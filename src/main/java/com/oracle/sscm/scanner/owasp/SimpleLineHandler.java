package com.oracle.sscm.scanner.owasp;

import com.oracle.sscm.scanner.util.LineHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple implementation of a LineHandler that just echoes the
 * lines from an output stream to stdout.
 */
public class SimpleLineHandler implements LineHandler {
  private String scannerName;
  private String projectName;
  
  /** Logger. */
  private static Logger logger = Logger.getLogger(SimpleLineHandler.class.getName());

  public SimpleLineHandler(String scannerName, String projectName) {
    this.scannerName = scannerName;
    this.projectName = projectName;
    
    if (Logger.getLogger("").isLoggable(Level.INFO)) {
      logger.info("Running " + scannerName + " security scanner for project " + projectName);
    }
  }

  /**
   * Called from a ProcessHelper consumer thread, not from the thread that started the scan.
   */
  public void handleLine(String line) {
      // Lines are echoed without a prefix.
      System.out.println(line);
  }
}
