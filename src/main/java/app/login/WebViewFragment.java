/*
 * Shows a web page whose address comes from the starting intent's "url" extra. The view has
 * built-in zoom controls, and it uses a wide viewport only when the "activity" extra equals 8.
 */
package app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.groundwidgets.gateway.R;

public class WebViewFragment extends Fragment {
	private View rootView = null;
	private WebView webView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // Relies on onCreateView having assigned webView, which happens before this callback.
	    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.web_view, null);

		Intent i = getActivity().getIntent();
		String url = i.getStringExtra("url");
		// A missing "activity" extra reads as 0, which keeps the normal viewport.
		int activityId = i.getIntExtra("activity", 0);
		webView = (WebView) rootView.findViewById(R.id.webView1);
		webView.getSettings().setBuiltInZoomControls(true);
		if (activityId == 8) {
			webView.getSettings().setUseWideViewPort(true);
		}
		webView.loadUrl(url);
		return rootView;
	}

}
