/*
 * Stand-in for the Grafeas v1alpha1 Java client model class Discovered, which no registry serves.
 * Only the members the scanner calls.
 */
package io.grafeas.v1alpha1.model;

public class Discovered {
    private Operation operation;

    /**
     * No getter here, unlike the real class.
     */
    public void setOperation(Operation operation) { this.operation = operation; }
}
