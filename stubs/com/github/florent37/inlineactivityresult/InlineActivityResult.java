// Stand-in for com.github.florent37.inlineactivityresult.InlineActivityResult (not served here).
// Starts an intent for a result through a headless fragment added to the activity's fragment
// manager; the fragment hands the result on (RESULT_OK to onSuccess, anything else to onFail)
// and removes itself.
package com.github.florent37.inlineactivityresult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class InlineActivityResult {

    public interface SuccessCallback {
        void onSuccess(Result result);
    }

    public interface FailCallback {
        void onFailed(Result result);
    }

    private final FragmentManager mFragmentManager;
    private SuccessCallback mSuccess;
    private FailCallback mFail;

    public InlineActivityResult(FragmentActivity activity) {
        mFragmentManager = activity.getSupportFragmentManager();
    }

    public InlineActivityResult(Fragment fragment) {
        mFragmentManager = fragment.requireActivity().getSupportFragmentManager();
    }

    public InlineActivityResult startForResult(Intent intent) {
        ResultFragment f = new ResultFragment();
        f.mIntent = intent;
        f.mOwner = this;
        mFragmentManager.beginTransaction().add(f, ResultFragment.TAG).commitAllowingStateLoss();
        return this;
    }

    public InlineActivityResult onSuccess(SuccessCallback callback) {
        mSuccess = callback;
        return this;
    }

    public InlineActivityResult onFail(FailCallback callback) {
        mFail = callback;
        return this;
    }

    void deliver(Result result) {
        if (result.resultCode == Activity.RESULT_OK) {
            if (mSuccess != null)
                mSuccess.onSuccess(result);
        } else if (mFail != null) {
            mFail.onFailed(result);
        }
    }

    public static class ResultFragment extends Fragment {
        static final String TAG = "InlineActivityResult";
        private static final int REQUEST_CODE = 24;

        Intent mIntent;
        InlineActivityResult mOwner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system without its caller: nobody waits for a result.
            if (mOwner == null) {
                removeSelf();
                return;
            }
            if (savedInstanceState == null)
                startActivityForResult(mIntent, REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            removeSelf();
            if (mOwner != null)
                mOwner.deliver(new Result(resultCode, data));
        }

        private void removeSelf() {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
