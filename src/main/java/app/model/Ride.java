/*
 * Read-only holder of one reservation's number, pickup date, both addresses, vehicle type and
 * status, each exposed by a getter with no setter.
 */
package app.model;

/** One ride (reservation) of the user, as the ride lists show it. */
public class Ride {
    private String reservationNumber;
    /**
     * Kept as a string; nothing here parses or formats it.
     */
    private String pickupDate;
    private String pickupAddress;
    private String dropoffAddress;
    private String vehicleType;
    private String status;

    public String getReservationNumber() {
        return reservationNumber;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getStatus() {
        return status;
    }
}
