package com.milevo.android.utils;

import java.util.ArrayList;

/**
 * Lets an adapter hand its current selection back to its activity.
 */
public interface DataTransferInterface {

	void setValues(ArrayList<?> al);
}
