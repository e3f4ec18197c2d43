/*
 * View click listener that keeps the HorizontalViewFragment handed to its constructor in a final
 * field.
 */
package com.milevo.android.fragments;

import android.view.View;

class HorizontalViewFragmentClickListener implements View.OnClickListener {
    final HorizontalViewFragment fragment;

    HorizontalViewFragmentClickListener(HorizontalViewFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
    }
}
