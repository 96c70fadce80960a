/*
 * Stand-in for the Grafeas v1alpha1 Java client model class Status, which no registry serves.
 * Only the members the scanner calls.
 */
package io.grafeas.v1alpha1.model;

/**
 * Keeps only a settable message.
 */
public class Status {
    private String message;

    public void setMessage(String message) { this.message = message; }
}
