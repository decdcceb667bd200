/*
 * Shows a single-choice list of payment methods and reports the confirmed choice to a listener.
 * onCreateDialog builds the methods list, preferring the session cache over stored card types, and
 * preselects the row given by the "position" argument; the OK handler later indexes that same list
 * with the checked row, so list order must match the labels shown.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.helper.CardTypeHelper;
import app.model.CardType;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;

/**
 * The fragment takes its listener through a non-default constructor, so the lint check on fragment
 * constructors is suppressed. The no-argument constructor is the one the system calls when it
 * recreates the dialog; that copy has no listener, so its OK reports nothing.
 */
@SuppressLint("ValidFragment")
public class PaymentMethodDialog extends DialogFragment {

	public interface SelectionListener {
		/**
		 * Receives the chosen method's id, type, display name and whether it carries card fields.
		 */
		void onMethodSelected(int methodId, int methodType, String displayName, boolean hasCardFields);
	}

	private String[] labels = null;
	private int[] methodIds = null;
	private boolean[] isDefaults = null;
	private AppSettings methodStore = null;
	private ArrayList<CardType> methods = null;
	@SuppressLint("ValidFragment")
	private SelectionListener listener = null;

	private OnClickListener positiveClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ListView list = ((AlertDialog) dialog).getListView();
			// This is -1 when no row is checked; methods.get then throws, and that exception, like
			// a null listener on a recreated dialog, is dropped so OK only closes the dialog. The
			// method id is passed for both id and type.
			int pos = list.getCheckedItemPosition();
			try {
				listener.onMethodSelected(methods.get(pos).getId(),
						methods.get(pos).getId(),
						methods.get(pos).getName(),
						methods.get(pos).hasCardFields());
			} catch (Exception e) {
			}
		}
	};

	public PaymentMethodDialog() {
	}

	public PaymentMethodDialog(SelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int currentPosition = 0;
		methodStore = AppSettings.getInstance(getActivity());
		methods = new ArrayList<CardType>();
		// Stored types are loaded first so the list is filled even when the session cache is
		// absent or fails.
		methods.addAll(methodStore.getCardTypes());
		try {
			// Prefer the session's payment methods when they are available
			if (AppUtils.paymentCache != null && AppUtils.paymentCache.getCardTypes() != null) {
				methods.clear();
				methods.addAll(AppUtils.paymentCache.getCardTypes());
			}
		} catch (NullPointerException e) {
			methods.clear();
			methods.addAll(methodStore.getCardTypes());
		}

		// Parallel arrays: index i of each describes the same method as row i of the list.
		labels = new String[methods.size()];
		methodIds = new int[methods.size()];
		isDefaults = new boolean[methods.size()];

		for (int i = 0; i < methods.size(); i++) {
			labels[i] = methods.get(i).getName();
			methodIds[i] = methods.get(i).getId();
			isDefaults[i] = methods.get(i).isDefault();
		}

		// A missing "position" key yields 0, the first row; the arguments bundle itself must be
		// set by the caller.
		currentPosition = getArguments().getInt("position");

		Builder builder = new Builder(getActivity());
		builder.setTitle(getString(R.string.current_payment_method));
		// A null item listener means a tap only moves the check; the choice is read only when OK
		// is pressed.
		builder.setSingleChoiceItems(labels, currentPosition, null);
		builder.setPositiveButton("OK", positiveClickListener);
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
