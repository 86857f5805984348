/*
 * Asks for a numeric code in a dialog that cannot be cancelled and, when the code matches one of
 * two fixed codes, flips a boolean in the default shared preferences. askCode shows the dialog and
 * handleCodeType picks which flag to flip. isBillingOn reads the "billingOn" flag. Any other code
 * does nothing, and dialog errors are shown in an OK dialog.
 */
package com.vs.promocode;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.vs.dialog.Dlg;

public class AES256 {

    private static final String billingOffOnCode = "700212";

    private static void showFailDialog(String msg, Activity context) {
        Dlg.ok(context).title("Fail").message(msg).show();
    }

    public static void askCode(Activity context) {
        Dlg.passEnter(context)
                .cancelable(false)
                .setMinNumbersInPassword(1)
                ._falseMinNumbers(() -> {
                    showFailDialog("_falseMinNumbers", context);
                })
                ._true(code -> {
                    handleCodeType(code, context);
                })
                .error(error -> {
                    showFailDialog(error.getMessage(), context);
                })
                .show();
    }

    private static void handleCodeType(String pin, Context context) {
        if (pin.equals(billingOffOnCode)) {
            billingOnOffToggle(context);
        } else if (pin.equals(FixRefundFromDevConsole.code)) {
            FixRefundFromDevConsole.toggle(context);
        }
    }

    private static void billingOnOffToggle(Context context) {
        // Stores the inverse of the value that isBillingOn reads. If the flag was never stored,
        // that value is true, so the first toggle writes false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("billingOn", !isBillingOn(context)).apply();
    }

    public static boolean isBillingOn(Context context) {
        // A null context counts as billing on, the same as the unset default.
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("billingOn", true);
    }

}
