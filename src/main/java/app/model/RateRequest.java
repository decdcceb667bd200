package app.model;

import java.io.Serializable;

/** The rate lookup the booking form sent: the passengers it was for. */
public class RateRequest implements Serializable {
    private Passengers passengers = new Passengers();

    public Passengers getPassengers() {
        return passengers;
    }

    /** Adults, children and bags of a ride. */
    public static class Passengers implements Serializable {
        private int adults = 1;
        private int children;
        private int bags;

        public int getAdults() {
            return adults;
        }

        public int getChildren() {
            return children;
        }

        public int getBags() {
            return bags;
        }
    }
}
