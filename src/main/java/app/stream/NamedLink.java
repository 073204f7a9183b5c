/*
 * Pairs a display label with a URL; both are set by the constructor and read through getters.
 */
package app.stream;

public class NamedLink {

    private String label;
    private String url;

    public NamedLink(String label, String url) {
        this.label = label;
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public String getLabel() {
        return label;
    }
}
