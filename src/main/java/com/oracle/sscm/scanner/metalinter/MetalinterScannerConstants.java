package com.oracle.sscm.scanner.metalinter;

import com.oracle.sscm.scanner.ScannerConstants;

/**
 * Shared names and property keys. The scanner and the handler implement this interface so they can
 * use the constants unqualified.
 */
public interface MetalinterScannerConstants extends ScannerConstants {
    /** Prefix that will be used for the name of the generated Metalinter Grafeas projects */
    String METALINTER_PROJECT_PREFIX = "metalinter-scanned-";
    // Property that controls the Metalinter executable 
    String METALINTER_EXEC_PROP = "gometalinter.exec";
    // Default Metalinter executable
    String METALINTER_EXEC_DEFAULT = "/root/go/bin/gometalinter.v2";
    
    // Property to customize the parameters to use with the Metalinter executable 
    String METALINTER_ARGS_PROP = "gometalinter.args";
        
    /**
     * Returned by getName() and also the base of both note names below, so changing it renames
     * those notes.
     */
    String METALINTER_NAME = "metalinter";
    String METALINTER_DESCRIPTION = "Runs Go lint tools and normalise their output. " +
        "See: https://github.com/alecthomas/gometalinter";
    
    // Property that configures whether occurrences should be generated for each individual scan issue, 
    // or only for the overall scan summary
    String METALINTER_DETAILS_PROP = "gometalinter.details";
    
    /** Note names used for the summary and detail occurrences */
    String METALINTER_SUMMARY_NOTE_NAME = METALINTER_NAME + "-summary";
    String METALINTER_DETAIL_NOTE_NAME = METALINTER_NAME + "-details";
}
