package app.model;

import java.io.Serializable;

/** One entry of a provider field's pick list. */
public class PickItem implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
