/*
 * Grafeas naming pieces: occurrence names join projects/, the project id, '/', occurrences/ and an
 * id, while GRAFEAS_NOTE_NAME takes a project and then a note id.
 */
package com.oracle.sscm.scanner;

public interface ScannerConstants {
	public static final String GRAFEAS_URL_PROP = "grafeas.url";
	public static final String URL_SLASH = "/";	
	public static final String GRAFEAS_PROJECTS = "projects/";
	public static final String GRAFEAS_OCCURRENCES_KEY = "occurrences/";
	public static final String GRAFEAS_NOTE_NAME = "projects/%s/notes/%s";
}
