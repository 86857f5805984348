/*
 * Builds a compound text field from view_input: a title, an edit box, a validation message and an
 * icon button, set up from the InputView styleable attributes. The two-argument constructor runs
 * init, which reads the attributes, inflates the layout and looks up the child views. validate
 * shows a message when a check supplied by the caller fails, and a text watcher hides it once the
 * box has text. enable dims and disables the edit box and the root together.
 */
package com.vs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InputView extends LinearLayout {

    public TextView title;
    public TextView validation;
    public EditText edit;
    public ImageView button;
    public View root;

    private String attrTitle;
    private String attrValue;
    private String attrHint;
    private boolean attrFocusable;
    private boolean attrButtonEnabled;

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves only this view's own state. Every instance inflates the same child ids, so saving
        // the children would let instances overwrite each other's entries.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Skips init, so the child fields stay null. Such an instance must not be used with enable or
     * with a failing validate.
     */
    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The finally makes sure the TypedArray is recycled. Both booleans default to false when
        // the attribute is missing.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InputView);
        try {
            attrTitle = a.getString(R.styleable.InputView_ivTitle);
            attrValue = a.getString(R.styleable.InputView_ivValue);
            attrHint = a.getString(R.styleable.InputView_ivHint);
            attrFocusable = a.getBoolean(R.styleable.InputView_ivFocusable, false);
            attrButtonEnabled = a.getBoolean(R.styleable.InputView_ivButtonEnabled, false);
        } finally {
            a.recycle();
        }

        inflate(getContext(), R.layout.view_input, this);
        title = findViewById(R.id.title);
        validation = findViewById(R.id.validation);
        edit = findViewById(R.id.edit);
        button = findViewById(R.id.button);
        root = findViewById(R.id.ivRoot);

        // A missing or empty title is removed from the layout with GONE.
        if (attrTitle != null && !attrTitle.isEmpty()) {
            title.setText(attrTitle);
        } else {
            title.setVisibility(GONE);
        }

        // The hint uses the hint attribute first, then the title, then an empty string. For
        // example, with no hint and title "Email", the hint is "Email".
        if (attrHint != null && !attrHint.isEmpty()) {
            edit.setHint(attrHint);
        } else if (attrTitle != null && !attrTitle.isEmpty()) {
            edit.setHint(attrTitle);
        } else {
            edit.setHint("");
        }

        // This runs only for false. A focusable attribute of true leaves the EditText's own
        // defaults in place.
        if (!attrFocusable) {
            edit.setFocusable(attrFocusable);
            edit.setFocusableInTouchMode(attrFocusable);
            edit.setTextIsSelectable(attrFocusable);
        }

        if (attrValue != null && !attrValue.isEmpty()) {
            edit.setText(attrValue);
        }

        // Only afterTextChanged does anything. Typing any character hides the validation message,
        // and deleting all text does not bring it back.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edit.getText().length() > 0) {
                    validation.setVisibility(GONE);
                }
            }
        });

        // INVISIBLE keeps the button's space in the layout even when the attribute is false.
        button.setVisibility(attrButtonEnabled ? VISIBLE : INVISIBLE);
        button.setColorFilter(Color.parseColor("#AA555555"), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The edit box is dimmed to alpha 0.2 when disabled. The title and button keep their state.
     */
    public void enable(boolean enable) {
        edit.setAlpha(enable ? 1f : .2f);
        edit.setEnabled(enable);
        root.setEnabled(enable);
    }

    /**
     * A null callback passes. A failing check shows msg, returns false, and the message stays
     * until the user types.
     */
    public boolean validate(String msg, ICallback cb) {
        if (cb != null) {
            if (cb.isValid()) {
                return true;
            } else {
                validation.setText(msg);
                validation.setVisibility(VISIBLE);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Callers implement this to supply the check that validate runs.
     */
    public interface ICallback {
        boolean isValid();
    }
}
