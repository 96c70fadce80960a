/*
 * Clair scanner settings: the clair.* keys are read from the merged config, each *_ARG prefix
 * starts an environment entry for the client tool, and GRAFEAS_URL_PROP is inherited.
 */
package com.oracle.sscm.scanner.clair;

import com.oracle.sscm.scanner.ScannerConstants;

public interface ClairScannerConstants extends ScannerConstants {
    String CLAIR_SCANNER_NAME = "Clair";

    String CLAIR_SCANNER_DESCRIPTION =
        "Run Clair static analysis of vulnerabilities in application container and parse the report. See https://github.com/coreos/clair";

    String CLAIR_EXEC_PROP = "clair.exec";

    String CLAIR_SERVER_ARG = "CLAIR_ADDR=";
    String CLAIR_SERVER_PROP = "clair.server";
    String CLAIR_DEFAULT_SERVER = "http://localhost:30060";

    String CLAIR_DOCKER_USER_ARG = "DOCKER_USER=";
    String CLAIR_DOCKER_USER = "clair.dockeruser";
    String CLAIR_DOCKER_PASSWORD_ARG = "DOCKER_PASSWORD=";
    String CLAIR_DOCKER_PASSWORD = "clair.dockerpassword";

    String CLAIR_SCAN_IMAGE = "clair.scan";

    String CLAIR_REPORT = "clair.report";
    String CLAIR_DEFAULT_REPORT="clair-scan-report.json";

    String CLAIR_ARGS_PROP = "clair.args";

    String OUTPUT_REDIRECT = ">";
    String ERROR_REDIRECT = "2>&1";

}
