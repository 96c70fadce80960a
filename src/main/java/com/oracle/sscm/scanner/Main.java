/*
 * Combines command-line arguments and property files into one configuration, then runs the chosen
 * scanners over a project. main builds an instance, whose constructor parses the arguments, sets
 * logging, checks the required values and the project directory, then merges the classpath
 * defaults, an optional user file and -O: overrides into config. scanProject looks up each enabled
 * name in the static registry and runs that scanner with the shared Properties object, collecting
 * failures instead of stopping. The static debugEnabled flag is set once during parsing and is
 * read through isDebugEnabled and debug.
 */
package com.oracle.sscm.scanner;

import com.oracle.sscm.scanner.clair.ClairScanner;
import com.oracle.sscm.scanner.metalinter.MetalinterScanner;
import com.oracle.sscm.scanner.owasp.OwaspScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point for sscm-scanner
 */
public class Main {
    private static String VERSION = "0.0.1";
    public static final String DEFAULT_CONFIG_FILE = "sscm-scanner-config.properties";
    /**
     * Flags of the form -X:name=value are stored in config as _INTERNAL_name, so they only collide
     * with file keys that use the same prefix.
     */
    public static final String INTERNAL_FLAG_PREFIX = "-X:";
    public static final String INTERNAL_PARAM_PREFIX = "_INTERNAL_";

    private static final String OVERRIDE_PREFIX = "-O:";
    private static final Logger logger = Logger.getLogger(Main.class.getName());
    /**
     * Set once in parseArgs, after the log level is applied; until then it reads false.
     */
    private static boolean debugEnabled;

    /**
     * A TreeMap keeps the scanners sorted by name, so the usage listing and the default run order
     * both follow case-sensitive String order.
     */
    private static final Map<String, ProjectScanner> scanners = registerScanners();

    private static Map<String, ProjectScanner> registerScanners() {
        Map<String, ProjectScanner> map = new TreeMap<>();
        registerScanner(map, new MetalinterScanner());
        registerScanner(map, new OwaspScanner());
        registerScanner(map, new ClairScanner());
        return map;
    }

    private static void registerScanner(Map<String, ProjectScanner> map, ProjectScanner scanner) {
        map.put(scanner.getName(), scanner);
    }

    private static void showUsage() {
        System.out.println("Usage: java " + Main.class.getName() + " [-logLevel=<level>] [-config=<config_file>] -occurrencePrefix=<occ_prefix> -projectName=<project_name> -projectDir=<project_dir> [-O:name=value]*");
        System.out.println("  -logLevel=<level>               Logger level (default: INFO)");
        System.out.println("  -config=<config_file>           Specifies path to configuration properties file");
        System.out.println("  -occurrencePrefix=<occ_prefix>  Used for assigning generated occurrence names");
        System.out.println("  -projectName=<project_name>     Name of scanned project");
        System.out.println("  -projectDir=<project_dir>       Root directory of scanned project");
        System.out.println("  -enableScanners=<scanners_list> Only enable comma separated list of named scanners. See Available scanners below. Enable all if not specified");
        System.out.println("  -help                           Help");
        System.out.println("  -O:name=value                   Override 'name' property in config with 'value'");
        System.out.println("");
        System.out.println("Available scanners:");

        for (Map.Entry<String, ProjectScanner> entry : scanners.entrySet()) {
            System.out.printf("  %16s: %s\n", entry.getKey(), entry.getValue().getDescription());
        }

        System.out.println("");
    }

    private String configFile;
    private String projectName;
    private String projectDir;
    private String occurrencePrefix;
    private Properties config = new Properties();
    private Map<String, String> overrides = new HashMap<>();
    /**
     * Null means every registered scanner runs; otherwise it holds the raw comma-split names,
     * which are trimmed only at lookup.
     */
    private String[] enabledScanners;

    /**
     * Called from main. Parses the arguments and loads the configuration.
     * On invalid or insufficient arguments a RuntimeException is thrown.
     */
    private Main(String[] args) {
        parseArgs(args);
    }

    private void parseArgs(String[] args) {
        Level level = Level.INFO;

        for (int i=0; i < args.length; i++) {
            String arg = args[i];

            // Options are matched by prefix and a repeated option overwrites the earlier value;
            // anything unmatched prints usage and aborts.
            if (arg.startsWith("-config=")) {
                configFile = getArgValue(arg);
            } else if (arg.startsWith("-projectName=")) {
                projectName = getArgValue(arg);
            } else if (arg.startsWith("-projectDir=")) {
                projectDir = getArgValue(arg);
            } else if (arg.startsWith("-occurrencePrefix=")) {
                occurrencePrefix = getArgValue(arg);
            } else if (arg.startsWith(OVERRIDE_PREFIX)) {
                gatherOverride(arg);
            } else if (arg.startsWith(INTERNAL_FLAG_PREFIX)) {
                // Internal flags go into config before loadConfig runs, so a loaded key with the
                // same _INTERNAL_ name would replace them.
                internalFlag(arg);
            } else if (arg.startsWith("-logLevel=")) {
                level = getLogLevel(arg);
            } else if (arg.startsWith("-enableScanners=")) {
                enabledScanners = getArgValue(arg).split(",");
            } else if (arg.equals("-help")) {
                showUsage();
                System.exit(0);
            } else {
                showUsage();
                throw new IllegalArgumentException("Invalid argument: " + arg);
            }
        }

        // The root logger and its handlers both need the level, because each handler filters on
        // its own; lowering only the logger would still drop FINE messages at a handler left at
        // INFO.
        Logger.getLogger("").setLevel(level);
        for (Handler handler : Logger.getLogger("").getHandlers()) handler.setLevel(level);
        // This is computed after the level is applied, so -logLevel=FINE or lower turns on the
        // debug output below.
        debugEnabled = logger.isLoggable(Level.FINE);

        // The project name, directory and occurrence prefix are all required; the config file is
        // optional.
        if (projectName == null || projectDir==null || occurrencePrefix==null) {
            if (debugEnabled) {
                debug("configFile=" + configFile);
                debug("projectName=" + projectName);
                debug("projectDir=" + projectDir);
                debug("occurrencePrefix=" + occurrencePrefix);
            }
            showUsage();
            throw new IllegalArgumentException("Incorrect or insufficient arguments");
        }

        File pDir = new File(projectDir);

        if (!pDir.isDirectory()) {
            throw new IllegalArgumentException("Project directory " + pDir + " does not exist or not a directory.");
        }

        // Scanners receive the absolute form: for example, proj given while working in /work
        // becomes /work/proj.
        projectDir = pDir.getAbsolutePath();

        try {
            loadConfig(configFile);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to load config file", ex);
        }

        if (debugEnabled) {
            debug("config before override: " + config);
        }

        // Overrides are applied after both files have loaded, so -O:key=value wins over the
        // default and user config alike.
        for (String key : overrides.keySet()) {
            config.setProperty(key, overrides.get(key));
        }

        if (debugEnabled) {
            debug("config after override: " + config);
        }
    }

    /**
     * Properties.load adds to the existing entries, so user-file keys replace same-named defaults
     * and the other defaults stay.
     */
    private void loadConfig(String configFile) throws IOException {
        // First read from default config in classpath
        try (InputStream defaultIn = getClass().getClassLoader().getResourceAsStream(DEFAULT_CONFIG_FILE)) {
            config.load(defaultIn);
        }

        // Now load and override contents with user supplied config
        if (configFile != null) {
            try (InputStream configIn = new FileInputStream(configFile)) {
                config.load(configIn);
            }
        }
    }

    /**
     * Parse argument for log-level and return it; INFO if it cannot be parsed.
     */
    private Level getLogLevel(String arg) {
        String val = getArgValue(arg);
        Level l = Level.INFO;

        try {
            // Level.parse accepts standard names such as FINE or WARNING, or integer values;
            // anything else leaves INFO.
            l = Level.parse(val);
        } catch (Exception ex) {
            /* ignore */
        }

        return l;
    }

    /**
     * Argument can have a value specified using name=value notation
     * This strips leading name and '=' and gives just the value part.
     * Eg. -projectName=foo would return foo
     */
    private String getArgValue(String arg) {
        // The value is whatever follows the first '=', so -config=a=b.properties yields
        // a=b.properties.
        int index = arg.indexOf("=");

        if (index <= 0 && index >= (arg.length()-1)) {
            return null;
        }

        return arg.substring(index + 1);
    }

    /**
     * Gather and add override.
     * Override arguments are specified in the format: -O:name=value.
     */
    private void gatherOverride(String arg) {
        arg = arg.substring(OVERRIDE_PREFIX.length());

        // Splitting at the first '=' lets the value contain '=': -O:x.y=a=b maps x.y to a=b. An
        // argument with no '=' or an empty name is dropped silently.
        int index = arg.indexOf("=");

        if (index > 0) {
            String name = arg.substring(0, index);
            String val = arg.substring(index + 1);

            overrides.put(name, val);
        }
    }

    private void internalFlag(String arg) {
        arg = arg.substring(INTERNAL_FLAG_PREFIX.length());

        int index = arg.indexOf("=");

        // As with overrides, -X:mode=fast sets _INTERNAL_mode to fast, and a malformed flag is
        // dropped without error.
        if (index > 0) {
            String name = arg.substring(0, index);
            String val = arg.substring(index + 1);

            config.setProperty(INTERNAL_PARAM_PREFIX + name, val);
        }
    }

    /**
     * Scan the project. Throws ScannerException or any of its subclass on error.
     */
    private void scanProject() {
        boolean failed = false;

        if(enabledScanners==null) {
            enabledScanners = scanners.keySet().toArray(new String[scanners.size()]);
        }

        // Execute each scanner one after the other.
        // Print failure but continue executing other scanners.
        for (String name : enabledScanners) {
            // Trimming lets a list like 'A, B' match; apart from that, lookup is exact and
            // case-sensitive.
            name = name.trim();

            ProjectScanner scanner = scanners.get(name);

            // An unknown name counts as a failure but does not stop the loop, and a name listed
            // twice runs twice.
            if (scanner == null) {
                logger.log(Level.SEVERE, "Unknown scanner '" + name + "'");
                failed = true;
            } else {
                logger.info("Executing scanner " + name);

                try {
                    scanner.scanProject(projectName, projectDir, occurrencePrefix, config);
                } catch (ScannerException ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    failed = true;
                }
            }
        }

        // The summary exception is raised only after every listed scanner has had its turn.
        if (failed) {
            throw new ScannerException("One or more scanners failed");
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void debug(String msg) {
        logger.fine(msg);
    }

    /**
     * Main entry point for sscm-scanner tool.
     * 
     * Arguments:
     * 
     *       -occurrencePrefix=<occ_prefix> 
     *       -projectName=<project_name> 
     *       -projectDir=<project_dir> 
     *       [-config=<config_file>] 
     *       [-O:name=value]*
     * 
     * If {@value #DEFAULT_CONFIG_FILE} exists, then 'config_file' need not be specified.
     */
    public static void main(String[] args) {
        System.out.println("sscm-scanner Version: " + VERSION);
        // The constructor does all parsing and config loading, so a bad argument ends the run
        // before any scanner starts; -help exits with status 0.
        Main pgm = new Main(args);
        pgm.scanProject();
    }
}
