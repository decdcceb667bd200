/*
 * Read-only description of one ride field, exposing its tag, caption, position, entry kinds,
 * required flag, pattern, error text and default through getters.
 */
package app.model;

/** One of the provider's ride fields: a caption, a tag, a kind of entry and its checks. */
public class RideField {
    private String tagName;
    private String caption;
    /**
     * Position among the fields; this class does no sorting.
     */
    private int order;
    private int fieldType;
    private int displayType;
    private boolean required;
    /**
     * Held as plain text, like its error message; nothing in this class applies the pattern.
     */
    private String pattern;
    private String errorMessage;
    private String defaultValue;

    public String getTagName() {
        return tagName;
    }

    public String getCaption() {
        return caption;
    }

    public int getOrder() {
        return order;
    }

    public int getFieldType() {
        return fieldType;
    }

    public int getDisplayType() {
        return displayType;
    }

    public boolean isRequired() {
        return required;
    }

    public String getPattern() {
        return pattern;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
