/*
 * Holds the state of a two-step PIN change: setPass stores the first code for confirmation, and
 * switching off clears it and restarts at step one.
 */
package com.vs.lock.pincode4;

class ChangePass {

    private boolean on;
    private boolean first = true;
    private String pass = "";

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
        if (on == false) {
            first = true; pass = "";
        }
    }

}
