// Stand-in for com.github.florent37.inlineactivityresult.Result (not served here): the result
// code and data an activity started for a result handed back.
package com.github.florent37.inlineactivityresult;

import android.content.Intent;

public class Result {

    final int resultCode;
    private final Intent mData;

    Result(int resultCode, Intent data) {
        this.resultCode = resultCode;
        mData = data;
    }

    public Intent getData() {
        return mData;
    }
}
