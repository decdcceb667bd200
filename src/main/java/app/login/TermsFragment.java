/*
 * Shows a terms page in a WebView and records the user's choice: accept sets
 * AppUtils.termsAccepted to true, decline sets it to false, and either one closes the hosting
 * activity. The URL and a showDialog flag come from the hosting activity's intent extras.
 * onCreateView must run first, because it finds the WebView that onActivityCreated then configures
 * and loads.
 */
package app.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.AppUtils;

public class TermsFragment  extends Fragment {
    private View rootView = null;
    private WebView webView = null;
    private String url = null;
    private Button acceptButton = null;
    private Button declineButton = null;
    private boolean showDialog = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(
                getString(R.string.terms_and_conditions));

        // Get parameters from the activity's intent extras
        url = getActivity().getIntent().getExtras()
                .getString("url");
        // getExtras must be non-null; a missing showDialog extra reads as false.
        showDialog = getActivity().getIntent().getExtras()
                .getBoolean("showDialog");

        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");

        settings.setBuiltInZoomControls(true);

        settings.setUseWideViewPort(true);
        // With a wide viewport, an initial scale of 1 percent asks for the smallest zoom, so the
        // page opens zoomed out and built-in zoom lets the user enlarge it.
        webView.setInitialScale(1);

        settings.setDefaultFontSize(5);
        settings.setTextSize(WebSettings.TextSize.SMALLER);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        // The alert opens over the loading page with no button listener.
        if(showDialog)
        AppUtils.showAlertDialog(getActivity(),  "Login", "To register,  you must accept the Terms & Conditions...", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater
                .inflate(R.layout.terms_and_conditions, null);
        webView = rootView.findViewById(R.id.webView);
        acceptButton = rootView.findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is set before finish, so the choice is recorded by the time the
                // activity closes.
                AppUtils.termsAccepted = true;
                getActivity().finish();
            }
        });
        declineButton = rootView.findViewById(R.id.btnDecline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.termsAccepted = false;
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public String toString() {
        // Returns a fixed label instead of the default class-name-and-hash form.
        return "CompanyInfoFragment";
    }
}
