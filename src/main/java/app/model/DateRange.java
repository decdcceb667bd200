package app.model;

/** A range of ride dates (yyyy-MM-dd); type 1 selects by pickup date. */
public class DateRange {
    private String fromDate;
    private String toDate;
    private int type;

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setType(int type) {
        this.type = type;
    }
}
