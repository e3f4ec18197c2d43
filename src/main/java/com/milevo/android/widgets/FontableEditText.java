/*
 * An EditText with one optional listener. It is called when the back key comes up before the IME
 * handles it, or after the done action has been processed.
 */
package com.milevo.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * An EditText that tells a listener when the soft keyboard is dismissed, by the back key or by
 * the IME's done action.
 */
public class FontableEditText extends EditText {

    public interface OnKeyboardDismiss {
        void onDismiss(FontableEditText view);
    }

    private OnKeyboardDismiss mOnKeyboardDismiss;

    public FontableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardDismiss(OnKeyboardDismiss listener) {
        mOnKeyboardDismiss = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP counts, so one back press calls the listener once; super still runs, so
        // the keyboard still closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnKeyboardDismiss != null) {
            mOnKeyboardDismiss.onDismiss(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        // super runs first, so the default done handling happens before the listener is told.
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE && mOnKeyboardDismiss != null) {
            mOnKeyboardDismiss.onDismiss(this);
        }
    }
}
