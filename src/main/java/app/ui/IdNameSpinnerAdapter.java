/*
 * Shows an IdNameList in a Spinner and maps between the spinner's selected position and item ids.
 */
package app.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selsatec.epc.common.dto.IdName;

public class IdNameSpinnerAdapter extends ArrayAdapter {
	private IdNameList itemList;
	private Spinner spinner;

	public IdNameSpinnerAdapter(Context context, int textViewResourceId, IdNameList objects, Spinner spinner) {
		// The array is built once here, so ids added to the IdNameList afterwards do not appear in
		// the spinner.
		super(context, textViewResourceId, objects.toIdNameArray());
		this.spinner = spinner;
		this.itemList = objects;
	}

	public IdName getSelectedItem() {
		return (IdName) this.getItem(this.spinner.getSelectedItemPosition());
	}

	public Object getSelectedId() {
		return this.getSelectedItem().getId();
	}
	
	public void setSelectedId(Object id) {
		// Positions match only because getItems and toIdNameArray both follow getKeyList order; an
		// unknown id gives -1, which goes to setSelection unchanged.
		int idx = this.itemList.getItems().indexOf(id);
		this.spinner.setSelection(idx);
	}
	
	

}
