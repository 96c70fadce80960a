/*
 * Stand-in for the Grafeas v1alpha1 Java client model class Operation, which no registry serves.
 * Only the members the scanner calls.
 */
package io.grafeas.v1alpha1.model;

import java.util.Map;

/**
 * Stores done, error, metadata and response; no getter reads them back.
 */
public class Operation {
    private Boolean done;
    private Status error;
    private Map<String, Object> metadata;
    private Map<String, Object> response;

    public Operation done(Boolean done) { this.done = done; return this; }
    public void setError(Status error) { this.error = error; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
    public void setResponse(Map<String, Object> response) { this.response = response; }
}
