/*
 * Callback that receives a selected item's index.
 */
package com.melridor.ui.view;

public interface OnItemSelectedListener {
	public void onItemSelected(int index);
}
