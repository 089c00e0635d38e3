/*
 * Queries the service provider content for each distinct saved service name, sorted ascending, and
 * shows the names in a single-choice dialog. When the query returns no rows, a short toast is
 * shown instead. A pick is handed to ServiceNameSelectListener, which receives the same array, so
 * the chosen index maps straight to a name.
 */
package com.lanralor.workorder.view;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.mobile.util.Pluralizer;

/*
 * Event listener that lets the user pick one of the previously saved service names.
 */

class ServiceNamePickerClickListener implements View.OnClickListener {

	final CreateWorkOrderActivity activity;
	
	ServiceNamePickerClickListener(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		final Cursor cursor = v.getContext().getContentResolver().
				query(ServiceProvider.contentUri, new String[] {"DISTINCT serviceName"}, null, null, "serviceName ASC");
		
		// send a toast if there are no previous services saved
		if (cursor != null && cursor.getCount() < 1) {
			Toast.makeText(v.getContext(), 
					"No previous "+Pluralizer.pluralize(activity.serviceLabel)+" exist currently.", 
					Toast.LENGTH_SHORT).show();
			cursor.close();
		} else {
			// A null cursor yields an empty array, so the dialog still opens, but with no items.
			String[] names = new String[cursor != null ? cursor.getCount() : 0];
			if (cursor != null) {
				int index = 0;
				// Rows are copied in query order, so names stays alphabetical and index ends equal
				// to the row count.
				if (cursor.moveToFirst()) {
					do{
						names[index] = cursor.getString(0);
						index++;
					}while(cursor.moveToNext());
				}
				cursor.close();
					
			}
			AlertDialog dialog = new AlertDialog.Builder(v.getContext())
			.setTitle("Select a "+activity.serviceLabel )
			.setSingleChoiceItems(names, 0, new ServiceNameSelectListener(this, names))
			.create();
			dialog.show();
		}
	}
	
}
