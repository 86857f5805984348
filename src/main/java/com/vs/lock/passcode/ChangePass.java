/*
 * Runs a PIN change in two steps. setPass stores the first entry and moves to confirmation.
 * setOn(false) resets both, so the next change starts from the first entry again.
 */
package com.vs.lock.passcode;

class ChangePass {
    private boolean on;
    private boolean first = true; //Нужно вводить пин-код первый раз?
    private String pass = ""; //Пин-код, введенный в первый раз

    boolean isOn() {
        return on;
    }

    boolean is1st() {
        return first;
    }

    void setPass(String pass) {
        this.pass = pass;
        first = false;
    }

    String getPass() {
        return pass;
    }

    void setOn(boolean on) {
        this.on = on;
        if (!on)
        {
            first = true;
            pass = "";
        }
    }
}
