/*
 * A hidden one-pixel EditText that takes soft-keyboard input for the game. After every edit, the
 * whole text is sent to the native side through JniApp. keyboardShowing records whether the
 * keyboard should be up. The copy constructor carries that flag and the text into a new field, and
 * onRestore then puts the cursor at the end and reopens the keyboard if it was showing.
 */
package com.telrobex.app;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telrobex.JniApp;

/**
 * The text field behind the soft keyboard. Its text goes to the game core as it is typed; a new
 * field made from the old one carries the text and the keyboard's state across a resume.
 */
public class GameEditText extends EditText {
    /**
     * Package-private; within this class it is only copied from a previous field or cleared on
     * Back.
     */
    boolean keyboardShowing = false;

    public GameEditText(GameActivity activity) {
        super(activity);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Kept out of sight: the game draws its own text box.
        setWidth(1);
        setHeight(1);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the whole current text after every edit, including an empty string once
                // the field is cleared.
                JniApp.onKeyboardText(s.toString());
            }
        });
    }

    public GameEditText(GameEditText previous, GameActivity activity) {
        this(activity);
        // setText triggers the watcher added in this(activity), so the carried text is sent to the
        // game core again.
        setText(previous.getText());
        keyboardShowing = previous.keyboardShowing;
    }

    /**
     * Shows the keyboard again if it was up before the resume.
     */
    public void onRestore() {
        // Moves the cursor to the end so that further typing adds to the restored text.
        setSelection(getText().length());
        if (keyboardShowing) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, 0);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back closes the keyboard without the activity hearing of it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            keyboardShowing = false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
