/*
 * Edits a signed amount as two EditTexts, one for the integer part and one for the fractional
 * part, with plus and minus images for the sign. init reads the length limits, the signed flag and
 * a title from the MoneyView attributes, then wires the sign clicks. setResult splits a double
 * into the two fields and sets the sign, and getResult joins them back. The sign is stored in the
 * plus image's tag and read by isPlus. The text color follows the sign: green for plus, red for
 * minus.
 */
package com.vs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcelable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class MoneyView extends LinearLayout {
    private static final String TAG = "MoneyView";

    public ImageView signPlus;
    public ImageView signMinus;
    public EditText left;
    public EditText right;
    public TextView title;
    private int leftMaxLength;
    private int rightMaxLength;
    private boolean signed;
    private String argTitle;
    /**
     * When this is false, the sign clicks wired in init do nothing and setEnabledX leaves the sign
     * images' focus alone.
     */
    boolean signEnabled = true;

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves only this view's own state, so child EditTexts with the same ids in several
        // instances do not overwrite each other's entries.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * This is the only constructor, and it always runs init.
     */
    public MoneyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse. Every caller
     * here passes a fixed hex color.
     */
    private void setColor(String colorName) {
        left.setTextColor(Color.parseColor(colorName));
        right.setTextColor(Color.parseColor(colorName));
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MoneyView);
        try {
            // When the attributes are absent, the defaults are 8 integer characters, 5 fractional
            // characters and signed.
            leftMaxLength = a.getInteger(R.styleable.MoneyView_leftMaxLength, 8);
            rightMaxLength = a.getInteger(R.styleable.MoneyView_rightMaxLength, 5);
            signed = a.getBoolean(R.styleable.MoneyView_signed, true);
            argTitle = a.getString(R.styleable.MoneyView_title);
        } finally {
            a.recycle();
        }

        inflate(getContext(), R.layout.view_money, this);

        title = findViewById(R.id.title);
        signPlus = findViewById(R.id.signPlus);
        signMinus = findViewById(R.id.signMinus);
        left = findViewById(R.id.left);
        right = findViewById(R.id.right);

        if (argTitle != null && !argTitle.isEmpty()) {
            title.setText(argTitle);
            title.setVisibility(VISIBLE);
        } else {
            title.setVisibility(GONE);
        }

        // Limit the lengths of the integer and fractional parts
        InputFilter[] FilterArray = new InputFilter[1];
        // LengthFilter counts characters. With the default of 8, a ninth typed character is
        // rejected.
        FilterArray[0] = new InputFilter.LengthFilter(leftMaxLength);
        left.setFilters(FilterArray);
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(rightMaxLength);
        right.setFilters(FilterArray);

        // Sign clicks act only while signEnabled is true. Until setSign runs, the tag is null, so
        // isPlus is true and getResult returns the value as typed.
        if (signed) {
            signPlus.setOnClickListener(v -> {
                if (signEnabled) {
                    setSign(true);
                }
            });
            signMinus.setOnClickListener(v -> {
                if (signEnabled) {
                    setSign(false);
                }
            });
        } else {
            // In an unsigned view the tag stays null, so isPlus is true, unless setSign or
            // setResult is called. setResult still sets the sign even here.
            signMinus.setVisibility(GONE);
            signPlus.setVisibility(GONE);
        }
        // Green matches the default plus state that isPlus reports before any setSign.
        setColor("#4CAF50");

    }

    /**
     * A missing tag counts as plus, as the view is first shown in the plus color.
     */
    public boolean isPlus() {
        return signPlus.getTag() == null || (boolean) signPlus.getTag();
    }

    public void setSign(boolean plus) {
        Log.d(TAG, "setSign() called with: plus = [" + plus + "]");
        // Both tags are written, but only the plus image's tag is read, by isPlus.
        signPlus.setTag(plus);
        signMinus.setTag(!plus);
        // The selected sign gets a solid green or red background. The other sign gets a
        // translucent gray.
        signPlus.setBackgroundColor(plus ? ContextCompat.getColor(getContext(), android.R.color.holo_green_dark) : Color.parseColor("#33000000"));
        signMinus.setBackgroundColor(!plus ? ContextCompat.getColor(getContext(), android.R.color.holo_red_dark) : Color.parseColor("#33000000"));
        setColor(plus ? "#4CAF50" : "#FF5555");
    }

    public void setResult(double result) {
        // Zero counts as plus. The magnitude is then formatted without grouping and with up to
        // five fraction digits. For example, -12.5 sets minus and gives s "12.5", so left is "12"
        // and right is "5".
        setSign(result >= 0);
        setColor(result < 0 ? "#FF5555" : "#4CAF50");
        result = result < 0 ? -result : result;
        String s = StringUtil.formatRate2(result);
        int dotIndex;
        // DecimalFormat uses the default locale's decimal separator, so a comma is tried when no
        // dot is found.
        dotIndex = s.indexOf(".");
        if (dotIndex == -1) {
            dotIndex = s.indexOf(",");
        }
        String l;
        String r;
        if (dotIndex != -1) {
            l = s.substring(0, dotIndex);
            r = s.substring(dotIndex + 1);
        } else {
            l = s;
            r = "";
        }
        // "0" is shown as an empty field, so a result of 0 formats as "0" and leaves both fields
        // blank.
        left.setText(l.equals("0") ? "" : l);
        right.setText(r.equals("0") ? "" : r);
    }

    public double getResult() {
        String l = left.getText().toString();
        String r = right.getText().toString();
        // Empty fields count as 0. For example, left "12" and right "5" give "12.5", which is
        // negated when isPlus is false. parseDouble throws NumberFormatException if a field holds
        // non-numeric text.
        String res = (l.isEmpty() ? "0" : l) + "." + (r.isEmpty() ? "0" : r);
        double d = Double.parseDouble(res);
        return isPlus() ? d : -d;
    }

    /**
     * Changes only focusability in touch mode, not the enabled state. The sign images are included
     * only while signEnabled is true.
     */
    public void setEnabledX(boolean enabled) {
        if (signEnabled) {
            signPlus.setFocusableInTouchMode(enabled);
            signMinus.setFocusableInTouchMode(enabled);
        }
        left.setFocusableInTouchMode(enabled);
        right.setFocusableInTouchMode(enabled);
    }

    /**
     * Leaves the signEnabled field unchanged, so the click handlers set in init still check that
     * field.
     */
    public void setSignEnabled(boolean enabled) {
        signPlus.setFocusableInTouchMode(enabled);
        signMinus.setFocusableInTouchMode(enabled);
        signPlus.setEnabled(enabled);
        signMinus.setEnabled(enabled);
    }

    public void setOnClickMessageIfDisabled(String message) {
        // The dialog shows only while left is not focusable in touch mode, as after
        // setEnabledX(false). One OCL instance is shared by all five views, so a click on any of
        // them starts the one-second window for all.
        OCL listener = new OCL() {
            @Override
            public void onC(View v) {
                if (!left.isFocusableInTouchMode()) {
                    Context context = getContext();
                    new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        };
        findViewById(R.id.root).setOnClickListener(listener);
        // These calls replace the sign click handlers set in init, so after this the sign images
        // no longer change the sign.
        signPlus.setOnClickListener(listener);
        signMinus.setOnClickListener(listener);
        left.setOnClickListener(listener);
        right.setOnClickListener(listener);
    }

    /**
     * Swaps the container background to a gray drawable and dims the sign images and both fields
     * to alpha 0.2. The title is left unchanged.
     */
    public void enable(boolean enable) {
        findViewById(R.id.root).setEnabled(enable);
        findViewById(R.id.container).setBackground(ContextCompat.getDrawable(getContext(), enable ? R.drawable.rect_bg_edit : R.drawable.rect_bg_edit_gray));
        signPlus.setEnabled(enable);
        signMinus.setEnabled(enable);
        left.setEnabled(enable);
        right.setEnabled(enable);
        signPlus.setAlpha(enable ? 1f : .2f);
        signMinus.setAlpha(enable ? 1f : .2f);
        left.setAlpha(enable ? 1f : .2f);
        right.setAlpha(enable ? 1f : .2f);
    }
}
