/*
 * Draws the My Info rows from InfoItem data (title, colour, optional subtitle, and an icon looked
 * up by drawable name) and opens a screen when one is tapped. The row's position picks the screen
 * from SCREENS, so the item list must stay in the same order as that array.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.ChangePasswordActivity;
import com.groundwidgets.gw.activity.GeneralSettingsActivity;
import com.groundwidgets.gw.activity.MyFavoriteLocationsActivity;
import com.groundwidgets.gw.activity.MyPaymentMethodsActivity;
import com.groundwidgets.gw.structs.InfoItem;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.List;

/**
 * The rows of My Info (General, Password or PIN, Favorite locations, Pay cards, in that order);
 * a tap opens the row's screen. With a required profile the last two rows are greyed and open
 * nothing.
 */
public class InfoAdapter extends ArrayAdapter<InfoItem> {

    /**
     * The array is indexed by row position; a list longer than these four would throw when the
     * extra row is tapped.
     */
    private static final Class<?>[] SCREENS = {GeneralSettingsActivity.class, ChangePasswordActivity.class,
            MyFavoriteLocationsActivity.class, MyPaymentMethodsActivity.class};

    private final Activity activity;
    private final Resources res;

    public InfoAdapter(Activity activity, List<InfoItem> items, Resources res) {
        super(activity, R.layout.info_list_item, items);
        this.activity = activity;
        this.res = res;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.info_list_item, parent, false);
        InfoItem item = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.tvInfoTitle);
        TextView subtitle = (TextView) row.findViewById(R.id.tvInfoSubtitle);
        title.setText(item.getTitle());
        title.setTextColor(Color.parseColor(item.getTextColor()));
        subtitle.setText(item.getSubtitle());
        // An empty subtitle hides its view so the title stands alone, and a non-empty one makes it
        // visible again on a recycled row.
        subtitle.setVisibility(item.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);
        ((ImageView) row.findViewById(R.id.ivInfoIcon)).setImageResource(
                res.getIdentifier(item.getIcon(), "drawable", activity.getPackageName()));
        // The listener is replaced on every bind, so a recycled row opens the screen for its
        // current position.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With AppUtils.profileRequired set, positions 2 and 3 (Favorite locations, Pay
                // cards) ignore taps, while positions 0 and 1 open in either case.
                if (!(AppUtils.profileRequired && position >= 2)) {
                    activity.startActivity(new Intent(activity, SCREENS[position]));
                }
            }
        });
        return row;
    }
}
