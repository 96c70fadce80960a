/*
 * Scanner contract: Main registers each scanner by getName, prints getDescription in the usage
 * text and runs scanProject with the merged config.
 */
package com.oracle.sscm.scanner;

import java.util.Properties;

/**
 * Interface for project scanners
 */
public interface ProjectScanner {
    String getName();

    String getDescription();

    void scanProject(String projectName, String projectDir, String occurrencePrefix, Properties config) throws ScannerException;
}
