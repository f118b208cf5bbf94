package com.zensator;

import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A TextWatcher for one EditText. The pages only act after a change, so the other two callbacks
 * do nothing.
 */
public abstract class EditTextWatcher implements TextWatcher {
    protected EditText mEditText;

    public EditTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
