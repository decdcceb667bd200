package app.model;

/** How the ride fields may be edited: 0 editable, 1 read-only. */
public class FieldMode {
    private int mode;

    public int getMode() {
        return mode;
    }
}
