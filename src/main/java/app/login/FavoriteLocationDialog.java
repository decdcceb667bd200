/*
 * Shows a single-choice dialog of location labels and reports the index the user confirms to a
 * listener. The labels are built once from the list given to the constructor, so row i shows the
 * label of the i-th location.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.model.Location2;

import com.groundwidgets.gateway.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FavoriteLocationDialog extends DialogFragment {

	public interface OnLocationSelectedListener {
		void onLocationSelected(int position);
	}

	private OnLocationSelectedListener listener = null;
	private List<Location2> locations = null;
	private String[] names = null;
	
	// The system re-creates a showing dialog through this constructor (rotation, process restore).
	// The list and listener are not kept, so that copy shows no rows and OK picks nothing.
	public FavoriteLocationDialog() {
		this(new ArrayList<Location2>(), new OnLocationSelectedListener() {
			@Override
			public void onLocationSelected(int position) { }
		});
	}

	public FavoriteLocationDialog(List<Location2> locations, OnLocationSelectedListener listener) {
		this.listener = listener;
		this.locations = locations;
		this.names = this.buildLocationNames();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The caller must set arguments before showing the dialog. A missing "position" key reads
		// as 0 and preselects the first row.
		int position = getArguments().getInt("position");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView tv = new TextView(getActivity());
        tv.setText(this.getString(R.string.favorite_locations));
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(null, Typeface.BOLD);
        // The size is applied as raw pixels, which is what getDimension returns.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.main_menu_actionbar_title_textsize));

        builder.setCustomTitle(tv);
		builder.setSingleChoiceItems(names, position, null);

		builder.setPositiveButton("OK", okClickListener);
		builder.setNegativeButton("Cancel", null);

		return builder.create();
	}

	/**
	 * Reads the checked row from the dialog's list at the moment OK is tapped. With no row
	 * checked, the list reports ListView.INVALID_POSITION (-1), and that value is passed on
	 * unchanged.
	 */
	private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int selectedPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
			listener.onLocationSelected(selectedPos);
		}
	};
	
	/**
	 * Returns one label per location in list order; an empty list gives an empty array and a
	 * dialog with no rows.
	 */
	public String[] buildLocationNames() {
		
		String[] locNames = new String[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
			   locNames[i] = locations.get(i).getLabel();
        }
		return locNames;
	}
}
