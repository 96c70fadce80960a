package com.oracle.sscm.scanner.util;

import com.oracle.sscm.scanner.Main;

/**
 * This simple callback interface is used to consume lines
 * of output as they become available from a running
 * program.  Since the package supports running processes
 * that use stdin/stdout/stderr to communicate,
 * and since output may be arriving from two different
 * pipes (stdout and stderr), we use this callback interface
 * to handle the asynchronous consumption of process output.
 */
public interface LineHandler {
  /** Default LineHandler for handling lines from program
      stdout.  This handler simply passes the lines received
      to debug output if debugging is enabled.
   */
  public static final LineHandler DEFAULT_STDOUT_HANDLER =
    new LineHandler() {
      // Called on a consumer thread. When debugging is off the line is dropped, but the pipe is
      // still drained, so the process does not stall on a full buffer.
      public void handleLine(String line) {
          if (Main.isDebugEnabled()) Main.debug("STDOUT> " + line);
      }
    };

  /** Default LineHandler for handling lines from
      program stderr.  This handler simply passes
      the lines received to debug output if debugging
      is enabled.
   */
  public static final LineHandler DEFAULT_STDERR_HANDLER =
    new LineHandler() {
      // Same as the stdout handler, with a different prefix so the two streams can be told apart.
      public void handleLine(String line) {
        if (Main.isDebugEnabled()) Main.debug("STDERR> " + line);
      }
    };

  /** The callback method that the framework calls
      to handle lines of output.
   */
  public void handleLine(String line);
}
