package app.model;

import java.io.Serializable;

/** The value entered or picked for one ride field, by the field's tag. */
public class FieldValue implements Serializable {
    private String id;
    private String tag;
    private String value;

    public void setId(String id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
