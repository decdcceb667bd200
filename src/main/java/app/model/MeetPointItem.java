package app.model;

/** A place at the airport where the driver meets the rider. */
public class MeetPointItem {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
