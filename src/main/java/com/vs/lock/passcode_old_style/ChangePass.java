/*
 * Holds the state of a two-entry passcode change: setOn(true) starts it, setPass stores the first
 * entry and ends the first step, and setOn(false) clears the stored entry and returns to the first
 * step.
 */
package com.vs.lock.passcode_old_style;

class ChangePass {

    public static final int _2ndColor = 0xffffff00;
    public static final int _1stColor = 0xffffffff;
    private boolean on;

    private boolean firstRun = true;
    private String pass = "";


    ChangePass() {
    }


    boolean isOn() {
        return on;
    }


    boolean is1st() {
        return firstRun;
    }


    void setPass(String pass) {
        this.pass = pass;
        firstRun = false;
    }


    String getPass() {
        return pass;
    }


    void setOn(boolean on) {
        this.on = on;
        if (!this.on) {
            firstRun = true;
            pass = "";
        }
    }
}
