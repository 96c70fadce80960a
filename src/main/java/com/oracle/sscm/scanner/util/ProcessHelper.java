package com.oracle.sscm.scanner.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple helper class for running external programs.
 * A program is run synchronously, waiting for the process
 * to complete before the method returns.
 */
public class ProcessHelper {
	/** Logger. */
	private static final Logger logger = Logger.getLogger(ProcessHelper.class.getName());

  /** Error code for process termination that is "timeout error" */
  public static final int TIMEOUT_ERROR = -99;
  
  /** Wait cycle interval in milliseconds. */
  private static final long WAIT_CYCLE_INTERVAL = 1000L;

  /**
   * Run an external program.  The command-line arguments are in the
   * `cmdarray' array.  If `envp' is not null, it supplies an array
   * of environment variables.  If `workingDir' is specified, this is
   * the working directory for the created process.
   * LineHandler objects may be specified to consume lines of output
   * from the stdout and stderr pipes.
   * <br><br>
   * Finally, the `timeout' value specifies the timeout period
   * in milliseconds the process should be allowed to run.
   * <br><br>
   * If a timeout occurs, TIMEOUT_ERROR (-99) is returned.  Otherwise,
   * the exit value of the process is returned.
   * This method waits for the process to complete.
   *
   * @param   cmdarray        the command-line arguments
   * @param   envp            an array environment variables, or null
   *                          if to inherit the parent's environment
   * @param   workingDir      the working directory
   *                          or null to inherit the parent's working directory
   * @param   outLineHandler  a LineHandler used to process process stdout
   *                          or null to discard the lines
   * @param   errLineHandler  a LineHandler used to process process stderr
   *                          or null to discard the lines
   * @param   timeout         the timeout in milliseconds that the
   *                          process is allowed to execute. If zero or
   *                          negative, then no maximum timeout is imposed.
   * @return  Process exit code or TIMEOUT_ERROR (-99) if timeout occurred.
   */
  public static int executeProgram(String[] cmdarray, String[] envp, 
                                      String workingDir, LineHandler outLineHandler, 
                                      LineHandler errLineHandler, long timeout)
        throws Exception
  {
	  // The guard skips building the argument listing when FINE is not enabled.
	  if (logger.isLoggable(Level.FINE)) {                             
	    StringBuilder sb = new StringBuilder();
	    sb.append("executeProgram: workingDir=").append(workingDir)
	      .append(" timeout=" + timeout + "\n");
	    for (String a : cmdarray) {
	    	sb.append("  ").append(a).append("\n");
	    }
	    logger.fine(sb.toString());
	  }
	  
    File dir = (workingDir != null) ? new File(workingDir) : null;

    // With an array, each element is passed as one argument and no shell is involved.
    Process proc = Runtime.getRuntime().exec(cmdarray, envp, dir);

    BufferedReader stdoutIn =
      new BufferedReader(new InputStreamReader(proc.getInputStream()));

    BufferedReader stderrIn =
      new BufferedReader(new InputStreamReader(proc.getErrorStream()));

    // A monitor object used to synchronize between
    // the threads that consume stdout/stderr, and
    // the thread that waits for them to complete
    Object monitor = new Object();

    // Consume the process stdout/stderr output
    OutputConsumerThread stdoutConsumer =
      new OutputConsumerThread(stdoutIn, outLineHandler, monitor);
    OutputConsumerThread stderrConsumer =
      new OutputConsumerThread(stderrIn, errLineHandler, monitor);

    // Both pipes must be drained at the same time. A process blocks once either pipe buffer fills,
    // and waitFor() below would then never return.
    stdoutConsumer.start();
    stderrConsumer.start();

    // Wait for the threads consuming process output to
    // complete, with completion defined as
    // (a) the timeout period has expired, OR
    // (b) both stdout and stderr consumer threads have reported completion
    long elapsed = 0;
    // wait() releases the monitor, so the consumers can enter it and notify.
    synchronized (monitor) {
      while (!stdoutConsumer.isComplete() || !stderrConsumer.isComplete()) {
        // elapsed counts wait cycles, not wall time. A notify ends a wait early but still adds
        // 1000, so a 5000 ms timeout gives up after five wake-ups of any length.
        if (timeout > 0 && elapsed >= timeout) {
          // Time to give up
          stdoutConsumer.cancel();
          stderrConsumer.cancel();
          logger.warning("Timeout on " + cmdarray[0] + " after " + timeout + " ms");
          // Killing the process also closes its pipes, which ends both consumer threads.
          proc.destroyForcibly();
          // Returns without calling waitFor().
          return TIMEOUT_ERROR;
        }
        monitor.wait(WAIT_CYCLE_INTERVAL);
        elapsed += WAIT_CYCLE_INTERVAL;
      }
    }

    // Now that we've finished consuming the process stdout/stderr,
    // we can safely wait for the process to terminate
    int status = proc.waitFor();
    
    logger.info("Program " + cmdarray[0] + " exit status: " + status);
    // A line handler that failed is reported now that the process has ended.
    if (stdoutConsumer.failure != null) throw stdoutConsumer.failure;
    if (stderrConsumer.failure != null) throw stderrConsumer.failure;
    
    return status;
  }

  /**
   * Utility class used to consume process output.
   */
  private static class OutputConsumerThread extends Thread {
    private BufferedReader in;
    private LineHandler handler;
    private Object monitor;
    private boolean done;
    /** The first exception thrown by the handler; the lines are still drained after it. */
    private RuntimeException failure;

    /** Constructor. */
    OutputConsumerThread(BufferedReader in, LineHandler handler, Object monitor) {
      this.in = in;
      this.handler = handler;
      this.monitor = monitor;
    }

    /** Run thread. */
    public void run() {
      try {
        String line;
        while ((line = in.readLine()) != null) {
          // See if we're done
          if (handler != null && !done) {
            try {
              handler.handleLine(line);
            }
            catch (RuntimeException ex) {
              if (failure == null) failure = ex;
            }
          }
        }
      }
      catch (Exception ex) {
        // A read error ends consumption. done is still set below, so the waiter does not sit until
        // the timeout.
        ex.printStackTrace();
      }
      // Set before notifying. The waiter rechecks isComplete() on every wake-up, and its
      // one-second wait bound covers a notify sent before it began waiting.
      done = true;
      // Notify whoever cares that consuming process
      // output is done
      synchronized(monitor) {
        // Only the executeProgram thread waits on this monitor, so notify() is enough.
        monitor.notify();
      }
    }

    /**
     * Whether the thread has finished consuming output
     * or has been cancelled.
     */
    boolean isComplete() { return done; }

    /**
     * If the consuming thread hasn't finished processing input,
     * mark it as cancelled such that it just consumes the lines
     * displayed but doesn't actually handle them.
     */
    void cancel() { done = true; }
  }
}
