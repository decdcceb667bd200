/*
 * Shows the My Info screen: a drawer menu and a list of four settings entries built from resources
 * and AppUtils flags. onCreateView inflates the layout and wires up the drawer, the menu logo and
 * the menu rows. The lifecycle then runs onActivityCreated, which sets the title and calls
 * setupList to build the entries and hand them to an InfoAdapter. The entries reflect
 * AppUtils.passwordRule and AppUtils.profileRequired as they are when the list is built.
 */
package app.login;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.adapter.InfoAdapter;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.CompanyInfoActivity;
import com.groundwidgets.gw.structs.InfoItem;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;

/** settings / my info screen **/
public class SettingsFragment extends Fragment {

    /**
     * Assigned in onCreateView. Both the logo click and the home button close or toggle it through
     * this field.
     */
    private DrawerLayout drawerLayout;
    ListView menuList;

    ImageView menuLogo;
    LinearLayout menuLogoLayout;

    private View rootView = null;
    /**
     * This is the same list the InfoAdapter displays. setupList clears and refills it each time
     * the fragment's activity is created.
     */
    public ArrayList<InfoItem> infoItems = new ArrayList<>();
    InfoAdapter infoAdapter;
    ListView infoList;

    @Override
    public String toString() {
        return "SettingsFragment";
    }	

    /**
     * Show list of details
     ***/
    private void setupList() {
        // Needs rootView from onCreateView. The items must be built before the adapter receives
        // the list; a recreated view builds them again into the emptied list.
        infoItems.clear();
        buildItems();
        Resources res = getResources();
        infoList = (ListView) rootView.findViewById(R.id.my_info_list);
        infoAdapter = new InfoAdapter(getActivity(), infoItems, res);
        infoList.setAdapter(infoAdapter);
    }

    /**
     * add individual items for info view
     ***/
    public void buildItems() {
        // Entries are added in a fixed order: general, password, favorite locations, pay cards.
        // List positions follow that order.
        InfoItem generalItem = new InfoItem();
        generalItem.setTitle(getString(R.string.info_general));
        generalItem.setIcon("settings_general");
        generalItem.setTextColor(getResources().getString(R.string.app_font_color));
        generalItem.setSubtitle("");
        infoItems.add(generalItem);

        InfoItem passwordItem = new InfoItem();
        // passwordRule 1 titles the entry "password"; any other mode titles it "pin".
        int passwordTextId = AppUtils.passwordRule == 1 ? R.string.password : R.string.pin;
        passwordItem.setTitle(getString(passwordTextId));
        passwordItem.setIcon("settings_password");
        passwordItem.setTextColor(getResources().getString(R.string.app_font_color));
        passwordItem.setSubtitle("");
        infoItems.add(passwordItem);

        InfoItem myLocationsItem = new InfoItem();
        myLocationsItem.setTitle(getString(R.string.favorite_locations));
        myLocationsItem.setIcon("settings_mylocation");
        myLocationsItem.setTextColor(getResources().getString(R.string.app_font_color));
        myLocationsItem.setSubtitle("");
        // When a profile is required, the locations entry shows the profile-required subtitle,
        // grey text and the grey icon variant in place of its defaults.
        if (AppUtils.profileRequired) {
            myLocationsItem.setSubtitle(getString(R.string.profile_required));
            myLocationsItem.setTextColor("#9A9A9A");
            myLocationsItem.setIcon("settings_mylocation_gray");
        }
        infoItems.add(myLocationsItem);

        InfoItem payCardItem = new InfoItem();
        payCardItem.setTitle(getString(R.string.pay_cards));
        payCardItem.setIcon("settings_payment_types");
        payCardItem.setTextColor(getResources().getString(R.string.app_font_color));
        payCardItem.setSubtitle("");
        // Pay cards gets the same greyed treatment as favorite locations whenever a profile is
        // required.
        if (AppUtils.profileRequired) {
            payCardItem.setSubtitle(getString(R.string.profile_required));
            payCardItem.setTextColor("#9A9A9A");
            payCardItem.setIcon("settings_payment_types_gray");
        }
        infoItems.add(payCardItem);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The title and list are set here because both need the activity, and setupList needs the
        // rootView from onCreateView.
        getActivity().setTitle(getString(R.string.my_info));
        setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // With adjust-pan, the window shifts to keep the focused field visible when the keyboard
        // opens, rather than resizing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Marks this screen as 6 in AppUtils.currentScreen. ActiveRidesFragment uses 1.
        AppUtils.currentScreen = 6;
        this.rootView = inflater.inflate(R.layout.my_info_list, null);

        AppUtils.setupMenu(this.rootView, getActivity());
        
        menuLogoLayout = (LinearLayout) rootView.findViewById(R.id.llMenuLogo);
        // Tapping the menu logo opens the company info screen and closes the drawer.
        menuLogoLayout.setOnClickListener(new OnClickListener(){
           public void onClick(View v){
             startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
             drawerLayout.closeDrawers(); 
           } 
        });
        menuLogo = (ImageView) rootView.findViewById(R.id.ivMenuLogo); 
        AppUtils.loadMenuLogo(menuLogo);
        
        /*** drawer menu**/
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);

        // The drawer rows come from the shared AppUtils.drawerItems, and a row click is handled by
        // AppUtils.onMenuItemClick with this drawer.
        AppUtils.MenuAdapter adapter = new AppUtils.MenuAdapter(getActivity(), AppUtils.drawerItems);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AppUtils.onMenuItemClick(getActivity(), position, drawerLayout);
            }
        });

        return this.rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer if it is closed, otherwise closes it.
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    drawerLayout.closeDrawers();
                }
                return true;
            default:
                break;
        }

        // Items other than home go to the superclass handler, unlike ActiveRidesFragment, which
        // returns true for every item.
        return super.onOptionsItemSelected(item);
    }
}
