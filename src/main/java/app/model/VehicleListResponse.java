package app.model;

import java.util.ArrayList;
import java.util.List;

/** The vehicles found near the searched point, nearest first, with their times to get there. */
public class VehicleListResponse extends ApiResponse {
    private List<Vehicle> vehicles = new ArrayList<>();
    private List<EtaItem> etaList = new ArrayList<>();

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public void setEtaList(List<EtaItem> etaList) {
        this.etaList = etaList;
    }
}
