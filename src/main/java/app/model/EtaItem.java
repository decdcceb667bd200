package app.model;

import java.io.Serializable;

/** The time a vehicle type needs to reach the pickup, as the vehicle search found it. */
public class EtaItem implements Serializable {
    private String vehicleId;
    private String eta;

    public String getVehicleId() {
        return vehicleId;
    }

    public String getEta() {
        return eta;
    }
}
