package app.model;

import java.io.Serializable;

/** A vehicle type of the provider (from the provider settings), or the shuttle row built on screen. */
public class Vehicle implements Serializable {
    private String id;
    private String type;
    private double fare;
    private String description;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getFare() {
        return fare;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
