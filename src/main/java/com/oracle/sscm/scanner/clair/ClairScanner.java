package com.oracle.sscm.scanner.clair;

import com.oracle.sscm.scanner.ProjectScanner;
import com.oracle.sscm.scanner.ScannerException;
import com.oracle.sscm.scanner.owasp.SimpleLineHandler;
import com.oracle.sscm.scanner.util.ProcessHelper;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Uses a Clair client tool to scan the docker image configured with "clair.scan"
 * and parses the generated report into grafeas occurrences.
 */
public class ClairScanner implements ProjectScanner, ClairScannerConstants {
    private static final Logger logger = Logger.getLogger(ClairScanner.class.getName());

    @Override
    public String getName() {
        return CLAIR_SCANNER_NAME;
    }

    @Override
    public String getDescription() {
        return CLAIR_SCANNER_DESCRIPTION;
    }

    @Override
    public void scanProject(String projectName, String projectDirectory, String occurrencePrefix, Properties config) throws ScannerException {
        logger.info("Clair Scanning project " + projectName + " in " + projectDirectory);

        //look for clair client tool executable path
        String clair_exec = config.getProperty(CLAIR_EXEC_PROP);
        // All required properties are checked before the tool is launched, so a missing one fails
        // without running anything.
        if (clair_exec == null) {
            throw new ScannerException("Clair client tool not specified with " + CLAIR_EXEC_PROP + " property");
        }

        File path = new File(clair_exec);
        // canExecute is also false when the file does not exist.
        if (!path.canExecute()){
            throw new ScannerException("Clair client tool " + path + " does not exist or is not executable");
        }

        //look for the clair server address
        String clair_server = config.getProperty(CLAIR_SERVER_PROP, CLAIR_DEFAULT_SERVER);
        logger.info("Clair server address: "+clair_server);

        //look for dockeruser
        String dockeruser= config.getProperty(CLAIR_DOCKER_USER);
        if (dockeruser == null) {
            throw new ScannerException("Docker username not specified with " + CLAIR_DOCKER_USER + " property");
        }
 
        //look for dockerpassword
        String dockerpassword= config.getProperty(CLAIR_DOCKER_PASSWORD);
        if (dockerpassword == null) {
            throw new ScannerException("Docker password not specified with " + CLAIR_DOCKER_PASSWORD + " property");
        }

        //look for the image to be scanned
        String scan_image = config.getProperty(CLAIR_SCAN_IMAGE);
        if (scan_image == null) {
            throw new ScannerException("The image to be scanned by clair not specified with the " + CLAIR_SCAN_IMAGE + " property");
        }
        logger.info("Clair Scanning image " + scan_image);

        //look for the report file path
        String report = config.getProperty(CLAIR_REPORT, CLAIR_DEFAULT_REPORT);
        // The tool runs in the project directory, so a relative report lands there.
        if (!new File(report).isAbsolute()) report = new File(projectDirectory, report).getPath();
        logger.info("Clair scan report " + report + " will be created.");

        //any other args??
        String args = config.getProperty(CLAIR_ARGS_PROP);

        // Assemble env pairs
        List<String> envp = new ArrayList<>();

        // Order matters: the password entry must stay at index 2 for the masking below.
        envp.add(CLAIR_SERVER_ARG + clair_server);
        envp.add(CLAIR_DOCKER_USER_ARG + dockeruser);
        envp.add(CLAIR_DOCKER_PASSWORD_ARG + dockerpassword);

        // Parse args into tokens and add them to env pairs
        if (args != null) {
            for (String token : args.split(" ")) {
                token = token.trim();

                if (token.length() > 0) {
                    envp.add(token);
                }
            }
        }

        String[] envpairs = envp.toArray(new String[0]);

        // Copy of the env pairs for logging, with the docker password masked
        String[] loggedEnvpairs = envpairs.clone();
        // Only index 2 is masked; tokens from clair.args are logged as given.
        loggedEnvpairs[2] = CLAIR_DOCKER_PASSWORD_ARG + "****";

        List<String> list = new ArrayList<>();
        list.add(path.getAbsolutePath());
        list.add(scan_image);
        list.add(OUTPUT_REDIRECT);
        list.add(report);

        // ProcessHelper involves no shell, so the shell is what redirects the output to the report.
        String[] cmdargs = {"/bin/sh", "-c", String.join(" ", list)};

        //generate scanTime
        String scanTime = Instant.now().toString();

        //execute clair image scanning
        SimpleLineHandler stdoutHandler = new SimpleLineHandler(CLAIR_SCANNER_NAME, projectName);
        SimpleLineHandler stderrHandler = new SimpleLineHandler(CLAIR_SCANNER_NAME, projectName);

        try {
            logger.info("The clair env variables are " + Arrays.toString(loggedEnvpairs));
            logger.info("The Clair Scan command is "+  Arrays.toString(cmdargs));
            logger.info("Start clair image scanning ...");
            ProcessHelper.executeProgram(cmdargs, envpairs, projectDirectory, stdoutHandler, stderrHandler, -1L);
            logger.info("Finished clair image scanning.");
        } catch (Exception ex) {
            throw new ScannerException(ex.getMessage(), ex);
        }

        //look for grafeas configuration: Grafeas Url
        String grafeasUrl=config.getProperty(GRAFEAS_URL_PROP);
        // Without grafeas.url the parser only logs occurrences and posts nothing.
        if (grafeasUrl==null) grafeasUrl = "UNKNOWN";
        String resourceUrl = "git.example/sscm/" + projectName;

        //parse the clair report and upload grafeas notes and occurrences
        try {
            logger.info("Start parsing clair scanning report ...");
            // projectName serves as the Grafeas project id in occurrence names.
            ClairReportParser parser = new ClairReportParser(projectName, report, grafeasUrl, resourceUrl, scanTime);
            parser.generateGrafeasMetadata();
            logger.info("Finished parsing clair scanning report.");
        } catch (Exception ex) {
            // Exceptions from the parser, including ScannerException, are wrapped again with their
            // message kept.
            throw new ScannerException(ex.getMessage(), ex);
        }        
    }
}
