/*
 * A base activity that places every subclass layout inside a PIN lock view and passes lifecycle,
 * key and back events to it. onCreate calls the subclass hooks in a fixed order: layout() into
 * setContentView, then beforeStart, then onCreateX. Any exception they throw is logged and shown
 * in an error dialog. The overridden setContentView creates the pinCode field, and onResume,
 * onPause, onKeyUp and onBackPressed all use it, so setContentView must run first. Fragments are
 * swapped into R.id.fragment_container.
 */
package com.vs.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.vs.dialog.DlgError;
import com.vs.lock.passcode_old_style.PinView4;

public abstract class BaseActivity extends AppCompatActivity {
    //region abstract

    protected String TAG() {
        return getClass().getSimpleName();
    }

    /**
     * The layout resource given to setContentView, which puts it inside the PIN view's base
     * layout.
     */
    protected abstract int layout();

    protected abstract void beforeStart() throws Exception;

    protected abstract void onCreateX(Bundle savedInstanceState) throws Exception;

    /**
     * Returns true when the subclass has handled back. It is only asked while the PIN view is not
     * showing.
     */
    protected abstract boolean backPressed() throws Exception;

    /**
     * The background colour applied to the PIN view after the content has been set.
     */
    protected abstract int pinCodeColor();

    //endregion

    //region view

    public ILock pinCode;
    public Context mContext;

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mContext = this;
            Log.d(TAG(), "onCreate");
            setContentView(layout());
            beforeStart();
            onCreateX(savedInstanceState);
        } catch (Exception e) {
            showError(e);
        }
    }

    private void showError(Exception e) {
        Log.e(TAG(), "", e);
        DlgError.show(this, e.getMessage(), null);
    }

    //region new handler
    public void showFragment(Fragment fragment, boolean addToBackStack) {

        Log.d(TAG(), "showFragment: " );
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            // Running pending transactions right away makes getCurrentFragment return the new
            // fragment as soon as this method returns.
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG(), "", e);
        }
    }

    //endregion

    @Override
    public void setContentView(int layoutResID) {
        Log.d(TAG(), "setContentView: ");
        // The window content is PinView4's base layout, and the requested layout is inserted into
        // it by pinCode.setContentView further down.
        super.setContentView(PinView4.getBaseActivityLayoutResId());
        pinCode=new PinView4(this, new  PinView4.PinView_Callback(){
            @Override
            public void newPass(String newPassword) {
                // restart the activity without animation
                Intent intent = BaseActivity.this.getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
            }

            @Override
            public String getPass() {
                String pass = null;
                try {
                    pass = SavePass.get_pass(BaseActivity.this);
                    // A missing, empty or default PIN asks the user to change it, yet that value
                    // is still returned. If reading throws, the dialog is shown and null is
                    // returned.
                    if (pass == null || pass.isEmpty() || pass.equals(SavePass.DEFAULT_PASS)) {
                        pinCode.changePinCode();
                    }
                } catch (Exception e) {
                    DlgError.show(BaseActivity.this, e.getMessage(), null);
                }
                return pass;
            }
            @Override
            public void okPass() {

            }
            @Override
            public void badPass() {

            }


        });
        pinCode.setContentView(this, layoutResID);

        pinCode.setBackColor(pinCodeColor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            pinCode.onResume();
        } catch (Exception e) {
            Log.e(TAG(), "", e);
            DlgError.show( this, e.getMessage(), null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pinCode.onPause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG(), "onKeyUp");
        return pinCode.onKeyUp( keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG(), "onBackPressed: " );
        try {
            if (pinCode.onBackPressed())
                return;

            if (!pinCode.isPinViewShowing() && backPressed())
                return;

            // This is recorded before super.onBackPressed changes the back stack. With one entry,
            // super pops the fragment and the activity stays; with zero entries, the activity is
            // finished here.
            boolean popsFragment = getSupportFragmentManager().getBackStackEntryCount() > 0;
            super.onBackPressed();
            if (!popsFragment)
                finish();
        } catch (Exception e) {
            Log.e(TAG(), "", e);
        }
    }




}
