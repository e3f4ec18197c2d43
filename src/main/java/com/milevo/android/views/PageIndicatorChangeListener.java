/*
 * Callback that receives the index of the page that became current.
 */
package com.milevo.android.views;

public interface PageIndicatorChangeListener {

	void onPageChanged(int pageIndex);
}
