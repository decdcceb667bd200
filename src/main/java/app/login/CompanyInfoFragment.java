/*
 * Displays a company web page inside the fragment and adds a contact menu action. onCreateView
 * inflates the layout and captures the WebView, and onActivityCreated, which runs afterwards,
 * configures that view and loads the company URL read from AppSettings, keeping the settings for
 * the menu handler.
 */
package app.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

public class CompanyInfoFragment extends Fragment {

	private View rootView = null;
	private AppSettings companyStore = null;
	private WebView webView = null;
	private String companyUrl = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called, so the contact entry
		// would not appear.
		setHasOptionsMenu(true);
		getActivity().setTitle(
				getString(R.string.company_info));
		companyStore = AppSettings.getInstance(getActivity());
		companyUrl = companyStore.getCompanyUrl();
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		// With the wide viewport enabled, a scale of 1 percent is raised to the smallest allowed,
		// so the page opens zoomed out to full width and can be pinched in without on-screen
		// buttons.
		webView.setInitialScale(1);
		// A plain client keeps followed links inside this WebView instead of handing them to an
		// external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(companyUrl);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.company_info_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.company_info_web, null);
		webView = (WebView) rootView.findViewById(R.id.webView_about_us);
		return rootView;
	}

	@Override
	public String toString() {
		return "CompanyInfoFragment";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contact_us:
			AppUtils.showContactUs(getActivity(), companyStore.getContactAddress(),
					companyStore.getContactDetails());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
