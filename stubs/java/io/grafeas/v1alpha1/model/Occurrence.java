/*
 * Stand-in for the Grafeas v1alpha1 Java client model class Occurrence, which no registry serves.
 * Only the members the scanner calls; Gson writes its fields as the occurrence's JSON.
 */
package io.grafeas.v1alpha1.model;

public class Occurrence {
    /**
     * Two kinds only; the real enum lists more, such as BUILD_DETAILS.
     */
    public enum KindEnum { PACKAGE_VULNERABILITY, DISCOVERY }

    private String name;
    private String resourceUrl;
    private String noteName;
    private KindEnum kind;
    private Discovered discovered;

    public void setName(String name) { this.name = name; }
    public void setResourceUrl(String resourceUrl) { this.resourceUrl = resourceUrl; }
    public void setNoteName(String noteName) { this.noteName = noteName; }
    public void setKind(KindEnum kind) { this.kind = kind; }
    public void setDiscovered(Discovered discovered) { this.discovered = discovered; }
}
