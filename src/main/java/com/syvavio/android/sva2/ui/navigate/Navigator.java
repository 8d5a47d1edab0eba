/*
 * Contract a host offers its fragments for a device picker: read or set the selected position, add
 * or remove listeners told of each selection, and show or hide a loading view.
 */
package com.syvavio.android.sva2.ui.navigate;

public abstract interface Navigator {
    public abstract int getSelectedNavigatorItem();
    public abstract void setSelectedNavigatorItem(int position);
	public abstract void addOnNavigatorListener(OnNavigatorListener listener);
	public abstract void removeOnNavigatorListener(OnNavigatorListener listener);
	public abstract void showLoadingView();
	public abstract void dismissLoadingView();
	
	public static abstract interface OnNavigatorListener {
		public abstract void onNavigatorItemSelected(int position, long id);
	}
}
