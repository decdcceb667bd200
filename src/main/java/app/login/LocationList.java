package app.login;

/** A list of locations that reports a tapped row by its position. */
public class LocationList {

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
