/*
 * Shows the contents of one encrypted gallery folder in a grid and drives the actions on it:
 * browsing, selection, moving, sharing, export and building a video from photos. onViewCreated
 * builds one shared state object X that holds the activity, the item list, the selector, the
 * adapter and the loader, and the inner IO, DelayLoader2 and dialog classes all read and write
 * that object. A reload goes through DelayLoader2.update, which clears the grid, calls reInitItems
 * through X.callback to query, filter and sort the folder's DFile rows, and then rebinds the
 * adapter. Selection is stored as positions into X.items, so each reload clears it, and actions
 * read the chosen entries through IO.getMarkedFiles.
 */
package ru.dalvilix.safephotolite.fragment.gallery_io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.homesoft.encoder.Mp4FrameMuxer;
import com.homesoft.encoder.Muxer;
import com.homesoft.encoder.MuxerConfig;
import com.homesoft.encoder.MuxingCompletionListener;
import com.vs.crypt.CryptoSwitcher;
import com.vs.crypt.Decoder;
import com.vs.crypt.EncrypterMy;
import com.vs.dialog.Dlg;
import com.vs.dialog.DlgError;
import com.vs.dialog.dlgactions.Act;
import com.vs.dialog.dlgactions.DlgActions;
import com.vs.io.saf.v1.SAF_pickFilesRx;
import com.vs.lock.SavePass;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.ralsario.MainActivity;

import ru.dalvilix.safephotolite.App;
import ru.dalvilix.safephotolite.AppPrefs;
import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.XBuildConfig;
import ru.dalvilix.safephotolite.action.CreateNewDirAction;
import ru.dalvilix.safephotolite.action.DeleteFilesAction;
import ru.dalvilix.safephotolite.action.PasteEntriesAction2;
import ru.dalvilix.safephotolite.action.RenameFileAction;
import ru.dalvilix.safephotolite.action.SortAction;
import ru.dalvilix.safephotolite.action.TakePictureAction;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.billing.InsideDayCounter;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileFav;
import ru.dalvilix.safephotolite.dao.DFileScheme;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.export.Export;
import ru.dalvilix.safephotolite.export.Transform_Decrypt;
import ru.dalvilix.safephotolite.export.Transform_EncryptCurrentPass;
import ru.dalvilix.safephotolite.export.Transform_ReEncrypt;
import ru.dalvilix.safephotolite.fragment.gallery_import_plain.DataImportAction2;
import ru.dalvilix.safephotolite.fragment.gallery_import_plain.Selector;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.Memory;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.X4;
import ru.dalvilix.safephotolite.util.XLocale;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgChooseDirExpandedView;
import ru.dalvilix.safephotolite.util.dialog.DlgEditW;
import ru.dalvilix.safephotolite.util.dialog.DlgFileInfo;
import ru.dalvilix.safephotolite.util.dialog.DlgList;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.dialog.DlgToast;
import ru.dalvilix.safephotolite.util.image.ImageUtil;
import ru.dalvilix.safephotolite.util.image.VideoInfo;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ImageLoader;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;
import ru.dalvilix.safephotolite.util.listeners.OCL;
import ru.dalvilix.safephotolite.util.share.ShareInternalImageFile;
import ru.dalvilix.safephotolite.util.view.DigitTextView2;
import ru.dalvilix.safephotolite.videocam.TakePictureService;

public class IOFragment extends Fragment implements _IError {
    /**
     * Request code for the camera screen started by IO.launchCamera; onActivityResult reloads the
     * grid only when this code comes back with RESULT_OK.
     */
    private static final int CAMERA_REQUEST_CODE = 194;
    private static final String TAG = "IOFragment";
    /**
     * Query helper bound to rootView in onViewCreated; the view helpers here and in the inner
     * classes use it, so they need onViewCreated to have run first.
     */
    public AQuery mAQuery;
    /**
     * Shared state for the fragment, the adapter, the image loader and the IO handlers; it is
     * created in onViewCreated, so lifecycle callbacks that read it depend on that having
     * happened.
     */
    public X x;
    private View rootView;
    /**
     * Initial favourites filter copied into x.star.value in onViewCreated; "-1" is the value
     * clickMenu1DirUp and backPressed restore to leave the favourites or not-favourites views.
     */
    public String argStar = "-1";


    public static IOFragment newInstance() {
        return new IOFragment();
    }

    /**
     * Hides the spinner by setting its alpha to zero rather than changing its visibility, so the
     * view keeps its layout space and its visibility flag.
     */
    public void showProgress(boolean visible) {
        mAQuery.id(R.id.progress).getView().setAlpha(visible ? 0.9f : 0);
    }


    /**
     * Only landscape and portrait are handled; any other orientation leaves both the column count
     * and x.imageWidth as they were. The thumbnail width is the screen width divided by the column
     * count, e.g. 1920 px in landscape gives 1920 / 5 = 384 px per cell.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        l("onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.x.gridView.setNumColumns(5);
            this.x.imageWidth = (int) ImageUtil.getScreenSize(x.activity).width / 5;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.x.gridView.setNumColumns(3);
            this.x.imageWidth = (int) ImageUtil.getScreenSize(x.activity).width / 3;
        }
    }


    /**
     * Reloads the folder asynchronously through DelayLoader2 and then refreshes the updates icon;
     * the icon refresh runs at once and does not wait for the load to finish.
     */
    public void update() throws Exception {
        this.x.loader.update();

        updateUpdates();
    }

    /**
     * Tints the updates icon and shows it only while the version stored in AppPrefs differs from
     * the installed version code; clickMenu1Updates stores the current code, so the icon stays
     * hidden after the user has opened the updates screen. Builds where XBuildConfig.isVen() is
     * true never show it.
     */
    void updateUpdates() throws PackageManager.NameNotFoundException {
        ThemeUtil.setImageViewColor(x.activity, mAQuery.id(R.id.dirs_updates).getImageView(), Color.YELLOW);

        Integer pkgVersionCode = App.getAppVersionCode(this.x.activity);
        AppPrefs prefs = new AppPrefs(x.activity);
        // The stored value is a string and is compared with String.valueOf(versionCode), so 42
        // matches "42" whatever the letter case.
        if (prefs.get_app_version().equalsIgnoreCase(String.valueOf(pkgVersionCode))) {
            mAQuery.id(R.id.dirs_updates).gone();
        } else {
            mAQuery.id(R.id.dirs_updates).visibility(XBuildConfig.isVen() ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Shows the folder path and scrolls its container to the right end, so the deepest folder name
     * stays visible when the path is longer than the screen.
     */
    public void setPath(String currentPath) {
        mAQuery.id(R.id.dirs_path).text(currentPath);
        // The scroll is posted instead of run at once, so that it happens after the new text has
        // been laid out and the scroll view knows its full width.
        mAQuery.id(R.id.dirs_path_scroll).getView().post(() -> ((HorizontalScrollView) mAQuery.id(R.id.dirs_path_scroll).getView()).fullScroll(HorizontalScrollView.FOCUS_RIGHT));
    }


    /**
     * Updates the selection counter and the menu that depends on it: rename is offered only when
     * exactly one entry is selected. When the count drops to zero, for example after un-ticking
     * the last item, select mode ends, the normal menu comes back and the grid is redrawn without
     * highlights.
     */
    private void setCounter(int value, boolean showAnimation) {
        DigitTextView2 counter = (DigitTextView2) mAQuery.id(R.id.selectCount).getView();
        if (showAnimation) {
            counter.setValue(value);
        } else {
            // Used by selectAll and setSelectMode, where the count jumps in one step and animating
            // each digit is not wanted.
            counter.setValue_withoutAnimation(value);
        }

        mAQuery.id(R.id.selectRename).visibility(value == 1 ? View.VISIBLE : View.GONE);

        // Sets the selector flag directly instead of calling setSelectMode, because
        // setSelectMode(false) itself calls setCounter(0, ...) and the two would then keep calling
        // each other.
        if (value == 0) {
            l("value == 0");
            this.x.selector.selectMode = false;
            setSelectionMenu(false);
            this.x.selector.clearAll();
            this.x.adapter.notifyDataSetChanged();

        }

    }

    /**
     * Swaps the two toolbars: the folder toolbar (dirs_ll_sub) while browsing and the selection
     * action bar while in select mode.
     */
    private void setSelectionMenu(boolean selectMode) {
        mAQuery.id(R.id.dirs_ll_sub).visibility(selectMode ? View.GONE : View.VISIBLE);
        mAQuery.id(R.id.actionBarSelect).visibility(selectMode ? View.VISIBLE : View.GONE);
    }


    /**
     * Selecting all marks positions 0 to items.size()-1 and shows the full count without
     * animation; passing false leaves select mode, which also clears the selection and resets the
     * counter.
     */
    public void selectAll(boolean selectAll) {
        l("selectAll");
        if (selectAll) {
            this.x.selector.selectAll(this.x.items.size());
            setSelectMode(true);
            setCounter(this.x.selector.getCount(), false);
        } else {
            setSelectMode(false);
        }
        this.x.adapter.notifyDataSetChanged();
    }


    /**
     * Turning select mode on only changes the flag and the toolbars; turning it off also clears
     * every mark and resets the counter to zero without animation.
     */
    public void setSelectMode(boolean selectMode) {
        l("setSelectMode");
        this.x.selector.selectMode = selectMode;
        setSelectionMenu(selectMode);
        if (!selectMode) {
            this.x.selector.clearAll();
            setCounter(0, false);
        }
    }


    @Override
    public void onDestroy() {
        // Cancels the pending attention-dialog query from optionsAttention so that its callback
        // cannot open a dialog after the fragment is gone.
        if (this.x.io.disposable != null && !this.x.io.disposable.isDisposed()) {
            this.x.io.disposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // The activity reference is the one stored in x during onViewCreated; the null check
        // covers the case where it was never set.
        TotalActivity a = this.x.activity;
        if (a == null) {
            return;
        }
        a.setAdsVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        TotalActivity a = this.x.activity;
        if (a == null) {
            return;
        }
        a.setAdsVisible(true);

        // For non-Russian locales the help or upgrade button appears 3 seconds after resume, and
        // only if PRO has not been bought; the delayed lambda reads x.activity again when it runs.
        if (!XLocale.isRu()) {
            new Handler().postDelayed(() -> {
                mAQuery.id(R.id.dirs_help).visibility(
                        this.x.activity.billing.isPROPurchased(x.activity) ? View.GONE : View.VISIBLE);
            }, 3000);
        }
    }

    /**
     * Builds everything in a fixed order: click handlers on the toolbar views first, then the
     * shared state X, then the grid listeners, and last the adapter, image loader and
     * DelayLoader2, which all read fields of X set before them. Any exception is only logged,
     * which leaves the screen partly set up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            l("onViewCreated: ");
            // AQuery must be bound to rootView before any of the id(...) calls below, and rootView
            // comes from onCreateView.
            this.mAQuery = new AQuery(this.rootView);
            mAQuery.id(R.id.dirs_passlock).clicked(this.clickListener).visible();
            mAQuery.id(R.id.dirs_level_up).clicked(this.clickListener).visible();
            mAQuery.id(R.id.dirs_options).clicked(this.clickListener).visible();
            // The help button gets a listener but its visibility is left to onResume, which
            // decides it from the PRO purchase state.
            mAQuery.id(R.id.dirs_help).clicked(this.clickListener);

            mAQuery.id(R.id.dirs_add).clicked(this.clickListener).visible();
            // Starts hidden; updateUpdates, called from update() at the end of this method,
            // decides whether it shows.
            mAQuery.id(R.id.dirs_updates).clicked(this.clickListener).gone();

            mAQuery.id(R.id.dirs_slides).clicked(this.clickListener).gone();

            mAQuery.id(R.id.videoCamera).clicked(this.clickListener).visible();

            mAQuery.id(R.id.selectCancel).clicked(this.clickListener).visible();
            mAQuery.id(R.id.selectRename).clicked(this.clickListener).gone();

            mAQuery.id(R.id.selectMove).clicked(this.clickListener).visible();

            mAQuery.id(R.id.selectPassLock).clicked(this.clickListener).gone();

            mAQuery.id(R.id.selectShare).clicked(this.clickListener).visible();
            mAQuery.id(R.id.selectOptions).clicked(this.clickListener).visible();

            this.x = new IOFragment.X();
            // The activity must be set before the theme colours below are read, since ThemeUtil
            // takes it as the context.
            this.x.activity = (TotalActivity) getActivity();

            // The empty-folder placeholder uses inverted theme colours: the background colour for
            // its text and the text colour for its background.
            mAQuery.id(R.id.container1).textColor(ThemeUtil.getBackgroundColor(x.activity));
            mAQuery.id(R.id.container1).backgroundColor(ThemeUtil.getTextColor(x.activity));

            // indeterminate progress bar colour
            mAQuery.id(R.id.progress).getProgressBar().getIndeterminateDrawable().setColorFilter(
                    Color.parseColor("#33ffffff"), PorterDuff.Mode.SRC_IN);

            {
                this.x.rowTitleFontSize = -1f;
            }

            this.x.fragment = this;
            this.x.io = new IO();
            {
                this.x.items = new ArrayList<>();
            }
            // The first load uses the filter passed in argStar; later changes go through
            // x.star.value directly.
            this.x.star.value = this.argStar;

            // call-back
            this.x.callback = IOFragment.this::reInitItems;

            boolean screenIsPortrait = ThemeUtil.screenIsPortrait(this.x.activity);
            // Column width in pixels from the current orientation, e.g. a 1080 px wide portrait
            // screen gives 1080 / 3 = 360 px per thumbnail.
            this.x.imageWidth = (int) ImageUtil.getScreenSize(this.x.activity).width / (screenIsPortrait ? 3 : 5);
            this.x.selector = new Selector();

            // Current password read once for the shared state; the share and export paths below
            // read it again through SavePass.get_pass when they run.
            this.x.pass = SavePass.get_pass(this.x.activity);
            this.x.dFileUtil = new DFileUtil(this.x.activity);

            this.x.cachedFilesLimit = 100;

            this.x.gridView = mAQuery.id(R.id.grid_view).getGridView();

            // A tap either toggles the tapped position in select mode, or opens the entry: a
            // folder is recorded as the last clicked entry and the grid is reloaded, and a file
            // opens in the media pager at the same position.
            this.x.gridView.setOnItemClickListener((AdapterView<?> adapterView, View clickedView, int i, long l) -> {
                try {

                    l("setOnItemClickListener");

                    if (this.x.selector.selectMode) {
                        l("x.selector.selectMode");
                        // select/un-select
                        this.x.selector.toggle(i);

                        this.setCounter(this.x.selector.getCount(), true);

                        // The adapter updates only the tapped cell's look here, instead of
                        // redrawing the whole grid.
                        this.x.adapter.select(i, clickedView);
                    } else {
                        l("!x.selector.selectMode");

                        // Navigation is only recording the entry and reloading; reInitItems then
                        // lists the children of whatever getCurDir() returns.
                        this.x.activity.setLastClickedEntry(this.x.items.get(i));
                        if (this.x.items.get(i).isDirectory()) {
                            l("isDirectory");

                            this.x.loader.update();
                        } else {
                            DFile f = this.x.items.get(i);
                            Log.d(TAG, "file: " + f.getName());

                            File file = this.x.activity.dfu.getFile(f);

                            // When the stored file is missing and the external files folder is
                            // empty or cannot be listed, a message with that folder's path is
                            // shown and the pager is not opened. If the folder has other files,
                            // the pager opens even though this one is missing.
                            if (!file.exists()) {
                                {
                                    File filesExternalAppDir = FileUtil.getExternalAppFilesDir(getActivity());
                                    String[] list = filesExternalAppDir.list();
                                    if (list == null || list.length == 0) {
                                        String filesdir = XDir.combine(FileUtil.getExternalAppDir(this.x.activity), "files").getAbsolutePath();
                                        DlgOkW _ok = new DlgOkW(getActivity());
                                        _ok.message(getString(R.string.files_size_zero_and_db_files_not, filesdir));
                                        _ok.show();
                                        return;
                                    }
                                }
                            }

                            // The star filter is passed on, so the pager shows the same filtered
                            // list as the grid and position i refers to the same entry.
                            this.x.activity.launchMediaPager(i, this.x.star.value);
                        }
                    }
                } catch (Exception e) {
                    L.e(TAG, e);
                }

            });


            // A long press outside select mode enters it and marks the pressed item, returning
            // true to consume the event; inside select mode it returns false and does nothing
            // here.
            this.x.gridView.setOnItemLongClickListener((AdapterView<?> adapterView, View clickedView, int i, long l) -> {

                l("setOnItemLongClickListener");

                if (!this.x.selector.selectMode) {
                    setSelectMode(true);
                    // select/un-select
                    this.x.selector.toggle(i);

                    this.setCounter(this.x.selector.getCount(), true);

                    this.x.adapter.select(i, clickedView);
                    return true;
                }
                return false; // clicked separately

            });

            // Same 3/5 column rule as onConfigurationChanged and the imageWidth computed above, so
            // cells match the thumbnail width.
            this.x.gridView.setNumColumns(!ThemeUtil.screenIsPortrait(this.x.activity) ? 5 : 3);


            // The adapter and the image loader take the whole X object, so gridView, items,
            // selector and imageWidth must already be set at this point.
            this.x.adapter = new ImageAdapter(this.x);
            this.x.manager = new ImageLoader(this.x);

            this.x.loader = new DelayLoader2();

            // Starts the first asynchronous load; setPath below shows the path at once, and
            // DelayLoader2's success step sets it again after loading.
            update();

            setPath(this.x.io.getCurrentFolderPath());

        } catch (Exception e) {
            L.e(TAG, e);
        }
    }


    /**
     * Inflates the layout without attaching it; if inflation throws, the error is only logged and
     * null is returned, so the fragment has no view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        try {
            this.rootView = inflater.inflate(
                    R.layout.fragment_io, container, false);
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return this.rootView;
    }


    /**
     * Routes each toolbar button by view id to its IO handler. The lock icon in both toolbars
     * opens the PIN view, and builds where XBuildConfig.isVen() is true use the ven_ variants of
     * move and share, which skip the choice dialogs.
     */
    public void XonClick(View v) throws Exception {
        if (v.getId() == R.id.dirs_options) {
            x.io.clickMenu1Options();
        } else if (v.getId() == R.id.dirs_level_up) {
            this.x.io.clickMenu1DirUp();
        } else if (v.getId() == R.id.dirs_passlock || v.getId() == R.id.selectPassLock) {
            this.x.io.clickMenu1Lock();
        } else if (v.getId() == R.id.dirs_add) {
            this.x.io.clickMenu1Add();
        } else if (v.getId() == R.id.dirs_updates) {
            this.x.io.clickMenu1Updates();

        } else if (v.getId() == R.id.dirs_help) {
            this.x.io.clickMenu1Help();


        } else if (v.getId() == R.id.dirs_slides) {
            this.x.io.clickSlides();

        } else if (v.getId() == R.id.videoCamera) {
            this.x.io.clickMenu1VideoCamera();

        } else if (v.getId() == R.id.selectOptions) {
            this.x.io.clickMenu2Options();

        } else if (v.getId() == R.id.selectCancel) {
            setSelectMode(false);

        } else if (v.getId() == R.id.selectRename) {
            this.x.io.clickMenu2Rename();

        } else if (v.getId() == R.id.selectMove) {
            if (XBuildConfig.isVen()) {
                this.x.io.ven_clickMenu2Move();
            } else {
                this.x.io.clickMenu2Move();
            }

        } else if (v.getId() == R.id.selectShare) {
            if (XBuildConfig.isVen()) {

                this.x.io.ven_clickMenu2Share();

            } else {
                this.x.io.clickMenu2Share();

            }
        }
    }

    @Override
    public TotalActivity _activity() {
        return (TotalActivity) getActivity();
    }


    /**
     * Shared click listener for all toolbar buttons; it catches and logs whatever XonClick throws,
     * so a failing action does not propagate out of the click handler.
     */
    private final OCL clickListener = new OCL() {
        @Override
        public void onC(View v) {
            try {
                IOFragment.this.XonClick(v);
            } catch (Exception e) {
                L.e(IOFragment.TAG, e);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult: " + requestCode);

        // Only a successful return from the camera screen reloads the grid to show new shots;
        // every other result goes to the default handling.
        boolean takePicturePressed = resultCode == Activity.RESULT_OK && requestCode == CAMERA_REQUEST_CODE;

        if (takePicturePressed) {
            Log.d(TAG, "onActivityResult: takePicturePressed");

            try {
                update();
            } catch (Exception e) {
                Log.e(TAG, "", e);
                DlgError.show(x.activity, e.getMessage(), null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            Log.d(TAG, "onActivityResult: end");
        }
    }

    /**
     * Called by the activity for the system back key; the return value says whether the fragment
     * handled it.
     */
    public boolean backPressed() throws Exception {
        return this.x.io.backPressed();
    }


    /**
     * Loads the current folder's rows from the database, fills in the first-level entry count for
     * each subfolder, applies the star filter, sorts the list and clears the selection, because
     * selected positions no longer match the new list. Errors are logged and leave items as far as
     * they got.
     */
    void reInitItems() {
        try {
            this.x.items = DatabaseDaoFactory.getInstance(this.x.activity).getDao(DFile.class).list(DFileScheme.COLUMN_PARENTFILEID, Long.valueOf(this.x.activity.getCurDir().getFileId()));

            for (DFile f : this.x.items) {
                if (f.isDirectory()) {
                    f.fileCount = this.x.dFileUtil.countEntriesInEntry_1stLevelOnly(f);
                }
            }

            // With x.star.value "-1" neither test is expected to match and the full list is kept;
            // otherwise only entries whose favourite flag matches are kept, and folders are
            // filtered by the same rule.
            if (DFileFav.isON(this.x.star.value)) {
                this.x.items = CollectionsUtil.filter(this.x.items, DFileFav::isON);
            } else if (DFileFav.isOFF(this.x.star.value)) {
                this.x.items = CollectionsUtil.filter(this.x.items, DFileFav::isOFF);
            }

            ImageView leveUp = rootView.findViewById(R.id.dirs_level_up);
            // Runs on the UI thread because this method can be called from the loader's background
            // step; while a favourites filter is active, the back arrow becomes a close icon,
            // since pressing it then clears the filter instead of going up.
            this.x.activity.runOnUiThread(() -> leveUp.setImageResource(DFileFav.isON(this.x.star.value) || DFileFav.isOFF(this.x.star.value) ?
                    R.drawable.ic_baseline_close_24 : R.drawable.ic_baseline_arrow_back_24));

            new SortAction(this.x.items, this.x.activity).sort();

            this.x.selector.clearAll();

        } catch (Exception e) {
            L.e(TAG, e);
        }
    }


    /**
     * Reloads the grid asynchronously. A new call cancels the previous load, so only the latest
     * request updates the screen.
     */
    public class DelayLoader2 {

        AsyncActionZ loadAction;

        public void update() {
            Log.d(TAG, "update: ");

            // Cancelling the old AsyncTask keeps a slower earlier load from overwriting x.items
            // after this one.
            if (this.loadAction != null) {
                if (this.loadAction.asyncTask != null) {
                    this.loadAction.asyncTask.cancel(true);
                }
            }


            x.fragment.mAQuery.id(R.id.progress).getView().setAlpha(0.8f);
            // The list and adapter are emptied before loading so the grid shows nothing rather
            // than the previous folder's stale entries.
            x.items = new ArrayList<>();
            x.gridView.setAdapter(null);
            x.adapter.notifyDataSetChanged(); // clear grid

            loadAction = new AsyncActionZ(x.activity,
                    AsyncActionZ.DialogProgressStyle.NOT_SHOW) {

                @Override
                protected void longTask() {
                    // The background step only rebuilds x.items; all view changes wait for
                    // success().
                    IOFragment.this.x.callback.reInitItems();
                }

                // Runs after reInitItems: refreshes the path, rebinds the adapter, shows the
                // empty-folder placeholder when there are no items, hides the spinner, and scrolls
                // to the last clicked entry.
                @Override
                protected void success() throws Exception {
                    Log.d(IOFragment.TAG, "success: ");

                    IOFragment.this.x.io.updatePath();
                    IOFragment.this.x.gridView.setAdapter(IOFragment.this.x.adapter);
                    IOFragment.this.x.adapter.notifyDataSetChanged();
                    IOFragment.this.l(IOFragment.this.x.items.size());

                    IOFragment.this.x.fragment.mAQuery.id(R.id.container1).visibility(IOFragment.this.x.items.size() == 0 ? View.VISIBLE : View.INVISIBLE);

                    IOFragment.this.x.fragment.mAQuery.id(R.id.progress).getView().setAlpha(0f);
                    // Position of the last clicked entry found by file id; it stays 0 when that
                    // entry is not in the list, for example after moving up out of it.
                    int found_pos = 0;
                    for (int i = 0; i < IOFragment.this.x.items.size(); i++) {
                        if (IOFragment.this.x.items.get(i).getFileId() == IOFragment.this.x.activity.lastClicked().getFileId()) {
                            found_pos = i;
                            break;
                        }
                    }

                    IOFragment.this.l("getLastClickedEntry pos: " + found_pos);

                    // Only false for an empty list (0 < 0), so setSelection is never called on an
                    // empty grid.
                    if (found_pos < IOFragment.this.x.items.size()) {
                        IOFragment.this.x.gridView.setSelection(found_pos);
                    }

                }

                @Override
                protected void fail(Exception e) throws Exception {
                    throw e;
                }

                @Override
                public CharSequence getName() {
                    return null;
                }
            };

            loadAction.performAction();

        }
    }

    /**
     * Shared state passed to the adapter, the image loader and the IO handlers; activity,
     * imageWidth and pass are inherited from ImageLoader.State. The items list and the selector
     * positions must stay in step, since marks are indices into items.
     */
    public static class X extends ImageLoader.State<TotalActivity> {
        public IOFragment fragment;
        public List<DFile> items;
        public Selector selector;
        float rowTitleFontSize;

        /**
         * Holds the current favourites filter value that reInitItems, clickSlides and the media
         * pager read.
         */
        public DFileFav star = new DFileFav();
        public DelayLoader2_Callback callback;


        public GridView gridView;
        public ImageAdapter adapter;
        int cachedFilesLimit;
        public ImageLoader manager;
        public DelayLoader2 loader;
        public DFileUtil dFileUtil;
        public IOFragment.IO io;


        /**
         * Lets DelayLoader2 rebuild the item list without depending on the fragment type;
         * onViewCreated sets it to IOFragment.reInitItems.
         */
        public interface DelayLoader2_Callback {
            void reInitItems();
        }


    }

    /**
     * Handlers for the toolbar and menu actions. They all work on the selection held in x and end
     * by reloading or by showing a result dialog.
     */
    public class IO {


        /**
         * Subscription for the attention-dialog query; optionsAttention disposes the previous one
         * before starting a new one, and onDestroy disposes it.
         */
        Disposable disposable;

        /**
         * Progress dialog made on the first attention request and reused after that.
         */
        DlgProgress progress;

        /**
         * Exports the selected entries in decrypted form after a dialog telling the user to pick a
         * destination folder; the outcome is reported through success or fail.
         */
        class COPY_TO_SD_CARD__DECRYPT {

            public void run() {
                Dlg.ok(x.activity).message(R.string.select_dir_to_copy_files)
                        .okBnName(R.string.continue_my)
                        .ok(() -> {

                            // The selection is read when the user confirms, not when the dialog
                            // opens.
                            List<DFile> markedFiles = getMarkedFiles();
                            TotalActivity a = x.activity;
                            IOFragment m = IOFragment.this;
                            Consumer<String> onSuccess = s -> success(s);
                            Consumer<Throwable> onFail = e -> fail(e);
                            Export.export(markedFiles, a, m, onSuccess, onFail, new Transform_Decrypt(x.activity));
                        }).show();

            }
        }

        /**
         * Export that re-encrypts with a new password, as a chain of dialogs: _1 asks for the
         * password, _2 asks whether to keep file names, _3 tells the user to pick a folder, and _4
         * runs the export. Each step starts the next from its dialog callback, so the fields are
         * filled in before _4 reads them.
         */
        class COPY_TO_SD_CARD__ENCRYPT_WITH_DIFFERENT_PASSWORD extends X4 {

            private String newPass;
            private boolean saveFileNames;

            @Override
            protected void _1() {
                // Nothing here checks for an empty password; the text goes unchanged to
                // Transform_ReEncrypt.
                Dlg.edit(IOFragment.this.x.activity)
                        .title(R.string.enter_pass)
                        .ok(newPass -> {
                            this.newPass = newPass;
                            _2();
                        }).show();
            }

            @Override
            protected void _2() {
                Dlg.okNo(IOFragment.this.x.activity)
                        .message(R.string.save_file_names)
                        .ok(() -> {
                            saveFileNames = true;
                            _3();
                        })
                        .no(() -> {
                            saveFileNames = false;
                            _3();
                        }).noBnName(R.string.no)
                        .cancelable(false)
                        .show();
            }

            @Override
            protected void _3() {
                Dlg.ok(IOFragment.this.x.activity).message(R.string.select_dir_to_copy_files)
                        .okBnName(R.string.continue_my)
                        .ok(() -> {
                            _4();
                        }).show();
            }

            @Override
            protected void _4() {
                // A failure while gathering the files or starting the export is shown through the
                // same fail dialog used by the export callback.
                try {
                    List<DFile> markedFiles = IO.this.getMarkedFiles();

                    TotalActivity a = IOFragment.this.x.activity;
                    IOFragment m = IOFragment.this;
                    Consumer<String> onSuccess = s -> IO.this.success(s);
                    Consumer<Throwable> onFail = e -> IO.this.fail(e);
                    Export.export(markedFiles, a, m, onSuccess, onFail,
                            new Transform_ReEncrypt(newPass, IOFragment.this.x.activity, saveFileNames));
                } catch (Exception e) {
                    IO.this.fail(e);
                }
            }

        }

        /**
         * Same chain as the different-password export without the password step: _1 asks about
         * file names, _2 tells the user to pick a folder, and _3 exports using the stored
         * password; _4 has no work.
         */
        class COPY_TO_SD_CARD__ENCRYPT_WITH_CURRENT_PASSWORD extends X4 {

            private boolean saveFileNames;

            @Override
            protected void _1() {
                Dlg.okNo(IOFragment.this.x.activity)
                        .message(R.string.save_file_names)
                        .ok(() -> {
                            saveFileNames = true;
                            _2();
                        })
                        .no(() -> {
                            saveFileNames = false;
                            _2();
                        }).noBnName(R.string.no)
                        .cancelable(false)
                        .show();
            }

            @Override
            protected void _2() {
                Dlg.ok(IOFragment.this.x.activity).message(R.string.select_dir_to_copy_files)
                        .okBnName(R.string.continue_my)
                        .ok(() -> {
                            _3();
                        }).show();
            }

            @Override
            protected void _3() {
                try {
                    List<DFile> markedFiles = IO.this.getMarkedFiles();

                    TotalActivity a = IOFragment.this.x.activity;
                    IOFragment m = IOFragment.this;
                    Consumer<String> onSuccess = s -> IO.this.success(s);
                    Consumer<Throwable> onFail = e -> IO.this.fail(e);
                    Export.export(markedFiles, a, m, onSuccess, onFail,
                            new Transform_EncryptCurrentPass(IOFragment.this.x.activity, SavePass.get_pass(IOFragment.this.x.activity), saveFileNames));
                } catch (Exception e) {
                    IO.this.fail(e);
                }

            }

            @Override
            protected void _4() {

            }

        }

        /**
         * Shows the current folder's path relative to the root; errors are only logged and leave
         * the old path on screen.
         */
        void updatePath() {
            try {
                l("updatePath");
                String currentFolderPath = getCurrentFolderPath();
                l("CurrentFolderPath " + currentFolderPath);
                x.fragment.setPath(currentFolderPath);
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }

        void clickMenu1Lock() {
            IOFragment.this._activity().pinCode.showPinView();
        }


        /**
         * Main options menu: slide show, select, select all, sort, favourite filters, settings,
         * and an attention entry that receives XBuildConfig.isVen() as its last flag.
         */
        void clickMenu1Options() {
            DlgActions actList = Dlg.actions(_activity(), IOFragment.this::e);

            actList.addItem(new Act(getString(R.string.slide_show), R.drawable.ic_baseline_slideshow_24, this::clickSlides, false));

            actList.addItem(new Act(getString(R.string.select), R.drawable.ic_baseline_check_circle_outline_24, () -> {
                x.fragment.setSelectMode(true);
            }, false));

            actList.addItem(new Act(getString(R.string.select_all), R.drawable.ic_baseline_select_all_24, () -> x.fragment.selectAll(true), false));

            actList.addItem(new Act(getString(R.string.sort), R.drawable.ic_baseline_sort_24, () -> {
                // Sorts the current item list in place through SortAction's own action flow;
                // reInitItems applies the sort again on each reload.
                new SortAction(x.items, x.activity).performAction();
            }, false));

            actList.addItem(new Act(getString(R.string.favourites), R.drawable.ic_baseline_star_24, this::optionsFavourites, false));
            actList.addItem(new Act(getString(R.string.not_favourites), R.drawable.ic_baseline_star_border_24, this::optionsNotFavourites, false));


            actList.addItem(new Act(getString(R.string.settings), R.drawable.ic_baseline_settings_24, () -> {
                x.activity.launchSettings();
            }, false));


            actList.addItem(new Act(getString(R.string.attention), R.drawable.ic_action_warning, this::optionsAttention, XBuildConfig.isVen()));

            actList.hideCancel(true);
            actList.show();
        }


        /**
         * Switches to the not-favourites view and reloads; clickMenu1DirUp or backPressed sets
         * "-1" again to clear the filter.
         */
        void optionsNotFavourites() throws Exception {
            x.star.value = DFileFav.OFF;
            x.fragment.update();
        }


        /**
         * Switches to the favourites view by storing "1", the same value clickMenu2Rename writes
         * to mark a file as a favourite, and reloads.
         */
        void optionsFavourites() throws Exception {
            x.star.value = "1";
            x.fragment.update();
        }

        /**
         * Shows a progress dialog, then after 1 second counts the files in the external app files
         * folder and their total size on the io scheduler and shows both with the folder path in a
         * dialog. If counting or sizing fails, "?" is shown in its place rather than failing the
         * whole dialog.
         */
        void optionsAttention() throws Exception {

            if (progress == null) {
                progress = new DlgProgress(x.activity, null, null);
            }

            progress.show();


            new Handler().postDelayed(() -> {

                // A second request made before the first finishes drops the first subscription, so
                // only one result dialog appears.
                if (this.disposable != null) {
                    if (!this.disposable.isDisposed()) {
                        this.disposable.dispose();
                    }
                }

                this.disposable = Single.fromCallable(() -> {
                    String filesCount = "?";
                    try {
                        filesCount = String.valueOf(XDir.countFilesInEntry(FileUtil.getExternalAppFilesDir(x.activity)));
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }
                    String filesSize = "?";
                    try {
                        filesSize = XIO.getMemorySize_Entry_Formated(FileUtil.getExternalAppFilesDir(x.activity));
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }
                    return getString(R.string.home_folder_structure_description_2,
                            FileUtil.getExternalAppFilesDir(x.activity).getAbsolutePath(),
                            filesCount, filesSize);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                    progress.cancel();

                    Dlg.ok(x.activity).title(R.string.attention).message(s).ok(() -> {

                    }).show();
                }, e -> {
                    progress.cancel();
                    IOFragment.this.e(e);
                });
            }, 1000);
        }


        /**
         * Goes up one folder by recording the parent row as the last clicked entry and reloading;
         * the loader then lists the children of the new current folder.
         */
        void doMoveUpLevel() throws Exception {
            DFile parentEntry = DatabaseDaoFactory.getInstance(x.activity).getDao(DFile.class)
                    .find("id", Long.valueOf(x.activity.getCurDir().getParentFileId()));
            x.activity.setLastClickedEntry(parentEntry);

            x.loader.update();
        }

        /**
         * Back-arrow handler. If a favourites filter is active, it only clears the filter.
         * Otherwise it moves up one level, or at the root follows getNstBackPressed: the first
         * press warns, the second exits the program. Returns true only when it moved up a level.
         */
        boolean clickMenu1DirUp() throws Exception {

            if (DFileFav.isON(x.star.value) || DFileFav.isOFF(x.star.value)) {
                x.star.value = "-1";
                x.fragment.update();
                return false;
            }

            int nstBackPressed = this.getNstBackPressed();

            if (nstBackPressed == 0) {
                this.doMoveUpLevel();
                return true;
            }

            if (nstBackPressed == 2) {
                x.activity.exitProgram();
            }

            return false;
        }

        /**
         * Counts consecutive back attempts at the root: 0 none, 1 warned, 2 exit requested; any
         * call below the root resets it.
         */
        private int mNstTryToMoveROOTLevelUp = 0;

        /**
         * At the root, the first call shows the press-again toast and returns 1, the second
         * returns 2, and a third returns 0 again so the cycle restarts. Below the root it always
         * returns 0, which callers treat as "move up".
         */
        private int getNstBackPressed() throws Exception {
            DFileUtil u = new DFileUtil(x.activity);
            if (!u.isRoot(x.activity.getCurDir())) {
                mNstTryToMoveROOTLevelUp = 0;
            } else {
                if (mNstTryToMoveROOTLevelUp == 2) {
                    mNstTryToMoveROOTLevelUp = 0;
                } else if (mNstTryToMoveROOTLevelUp == 1) {
                    mNstTryToMoveROOTLevelUp = 2;
                } else if (mNstTryToMoveROOTLevelUp == 0) {
                    DlgToast.showLong(x.activity, x.activity.getString(R.string.press_again_to_exit));
                    mNstTryToMoveROOTLevelUp = 1;
                }
            }
            return mNstTryToMoveROOTLevelUp;
        }

        /**
         * The hardware menu key opens the main options only while browsing; in select mode it is
         * ignored.
         */
        public void menuPressed() {
            if (!x.selector.selectMode) {
                this.clickMenu1Options();
            }
        }

        /**
         * Acts only while the progress bar view reports VISIBLE; showProgress changes alpha, not
         * visibility, so this check is separate from the spinner's look. In select mode, back
         * leaves select mode; with a filter active, it clears the filter; otherwise it follows the
         * same level-up and double-press-to-exit rules as clickMenu1DirUp.
         */
        public boolean backPressed() throws Exception {

            boolean result = false;

            if (x.fragment.mAQuery.id(R.id.progress).getProgressBar().getVisibility() == View.VISIBLE) {
                if (x.selector.selectMode) {
                    x.fragment.setSelectMode(false);
                    result = true;
                } else {

                    if (DFileFav.isON(x.star.value) || DFileFav.isOFF(x.star.value)) {
                        x.star.value = "-1";
                        x.fragment.update();
                        return true;
                    }

                    int nstBackPressed = this.getNstBackPressed();

                    if (nstBackPressed == 0) {
                        this.doMoveUpLevel();
                    }
                    // the back press is left unhandled only on the second press at root level
                    result = nstBackPressed != 2;

                }
            }

            return result;
        }


        /**
         * Add menu: create folder, import photo, import video, import any files through the system
         * file picker, or take pictures.
         */
        void clickMenu1Add() {
            DlgActions actsList = Dlg.actions(x.activity, IOFragment.this::e)
                    .addItem(
                            new Act(getString(R.string.directory), R.drawable.ic_baseline_create_new_folder_24,
                                    () -> {
                                        new CreateNewDirAction(x.activity).performAction();
                                    }))

                    .addItem(new Act(getString(R.string.photo), R.drawable.ic_baseline_image_24, () -> {
                        x.activity.launchImportPlainImage();
                    }))

                    .addItem(new Act(getString(R.string.video), R.drawable.ic_baseline_play_circle_outline_24, () -> {
                        x.activity.launchImportPlainVideo();
                    }))


                    .addItem(new Act(getString(R.string.other), R.drawable.ic_baseline_note_add_24,
                            () -> {
                                CompositeDisposable cd = _activity().cd;
                                // Each picked Uri is turned into a VideoInfo and the list is
                                // imported with DataImportAction2, which asks about encryption and
                                // leaves the original files in place.
                                SAF_pickFilesRx.start(_activity(),
                                        cd,
                                        IOFragment.this::e,
                                        (fPaths) -> {

                                            List<VideoInfo> list = new ArrayList<>();
                                            for (Uri u : fPaths) {
                                                list.add(ImageUtil.GetMediaInfo.getPhoneFile(_activity(), u));
                                            }

                                            new DataImportAction2(_activity(), list
                                                    , DataImportAction2.EncryptionMode.ASK,
                                                    DataImportAction2.DeleteOriginalFilesMode.NOT_DELETE).performAction();
                                        });
                            }))

                    .addItem(new Act(getString(R.string.cameras), R.drawable.ic_baseline_photo_camera_24, () -> {
                        new TakePictureAction(x.activity).performAction();
                    }));

            actsList.hideCancel(true);
            actsList.show();

        }


        /**
         * Shows details of the first selected entry; it expects at least one entry to be selected,
         * and closing the dialog leaves select mode.
         */
        void clickMenu2Info() throws Exception {
            DlgFileInfo.show(x.activity, getMarkedFiles().get(0), false,
                    false, () -> {
                        x.fragment.setSelectMode(false);
                    });
        }


        /**
         * Share path for builds where XBuildConfig.isVen() is true: clears the share folder, then
         * shares copies of the stored files without offering the decrypt or re-encrypt choices.
         */
        void ven_clickMenu2Share() throws Exception {
            ShareInternalImageFile shareFile = new ShareInternalImageFile();
            shareFile.cleanShareDir(x.activity);
            share_ENCRYPT_WITH_CURRENT_PASSWORD(shareFile);
        }


        /**
         * Builds a video only from selected static images, and needs at least two; folders and
         * videos in the selection are skipped. For example, selecting 3 photos and 1 video passes
         * 3 ids, while selecting 1 photo and 1 folder shows the only-one-photo message.
         */
        private void launchBitmap2Video() throws Exception {


            List<DFile> files = getMarkedFiles();


            List<Long> markedImages = new ArrayList<>();

            for (DFile f : files) {
                if (XFile.isStaticImage(f.getName())) {
                    markedImages.add(f.getFileId());
                }
            }

            if (markedImages.size() > 1) {
                x.activity.launchBimap2Video(markedImages);
            } else {

                int msgId = 0;
                if (markedImages.size() == 0) {
                    msgId = R.string.no_photo_selected;
                } else if (markedImages.size() == 1) {
                    msgId = R.string.only_one_photo_selected;
                }
                Dlg.ok(x.activity).message(msgId).show();
            }
        }


        /**
         * Edit menu for the first selected entry: rename always; trim and favourite toggle for
         * videos; crop and paint for other files; folders get only rename. The entry is captured
         * before setSelectMode(false) at the end clears the selection, so the menu actions still
         * work on it.
         */
        void clickMenu2Rename() {

            DFile f = getMarkedFiles().get(0);

            DlgActions actList = Dlg.actions(x.activity, IOFragment.this::e);


            actList.title(R.string.edit);

            actList.addItem(new Act(getString(R.string.rename), R.drawable.ic_baseline_edit_24, () -> {
                new RenameFileAction(x.activity, f).performAction();
            }, false));


            if (XFile.isVideo(f.getName())) {
                // Position of the video in the current list, or -1 when it is not found, passed to
                // the trim pager.
                int foundPos = CollectionsUtil.findPosOf(x.items, -1,
                        (item) -> item.getFileId() == f.getFileId());
                actList.addItem(new Act(getString(R.string.trim_video), R.drawable.ic_baseline_content_cut_24, () -> {
                    x.activity.setLastClickedEntry(f);
                    x.activity.launchMediaPagerForVideoTrim(foundPos);
                }, false));
                actList.addItem(new Act(getString(R.string.favourites), R.drawable.ic_baseline_star_24, () -> {
                    // Toggles the favourite flag stored in the file's extra field between "1" and
                    // DFileFav.OFF and saves the row; the grid is not reloaded here.
                    f.setExtra(DFileFav.isON(f) ? DFileFav.OFF : "1");
                    x.activity.dfu.save(f);
                }, false));
            } else if (!f.isDirectory() && !XFile.isVideo(f.getName())) {

                actList.addItem(
                        new Act(getString(R.string.crop_and_rotate), R.drawable.ic_baseline_crop_24,
                                () -> x.activity.launchCrop(f.getUuid()), false));

                actList.addItem(
                        new Act(getString(R.string.paint), R.drawable.ic_baseline_brush_24,
                                () -> x.activity.launchPaint(f.getUuid()), false));

            }

            actList.hideCancel(true);
            actList.show();

            setSelectMode(false);
        }


        /**
         * Deletes the selection through DeleteFilesAction and reloads once its callback reports
         * completion.
         */
        void clickMenu2Delete() {
            new DeleteFilesAction(x.activity, getMarkedFiles(), o -> {
                x.fragment.setSelectMode(false);
                x.loader.update();
                DlgToast.showShort(x.activity, x.activity.getString(R.string.action_success));
            }).performAction();
        }


        /**
         * Offers two ways out for a non-empty selection: move inside the vault by picking a
         * folder, or export to external storage.
         */
        void clickMenu2Move() {
            if (getMarkedFiles().size() == 0) {
                DlgOk.show(x.activity, x.activity.getString(R.string.nothing_selected), null);
                return;
            }
            DlgList.show(x.activity, "", new String[]{
                    x.activity.getString(R.string.move),
                    x.activity.getString(R.string.export_to_sdcard)
            }, new DlgList.IResult() {
                @Override
                public void onItemClick(int which) {
                    try {
                        if (which == 0) {

                            new DlgChooseDirExpandedView(IOFragment.this.x.activity, d -> {
                                try {
                                    // The selection is read again when a folder is chosen; on
                                    // success or after the error dialog, select mode ends and the
                                    // grid reloads, so the moved entries leave the view.
                                    new PasteEntriesAction2(IOFragment.this.x.activity, d, IO.this.getMarkedFiles(), false, operResult -> {
                                        if (operResult.ok) {
                                            DlgToast.showShort(IOFragment.this.x.activity, IOFragment.this.x.activity.getString(R.string.action_success));
                                            IOFragment.this.x.fragment.setSelectMode(false);
                                            IOFragment.this.x.fragment.update();
                                        } else {

                                            String msg = "";
                                            msg += IOFragment.this.x.activity.getString(R.string.action_failed);
                                            msg += "\n\n";
                                            // The error list from the paste operation is appended
                                            // after a blank line below the generic failure text.
                                            msg += operResult.errors;

                                            new DlgOkW(IOFragment.this.x.activity).message(msg).ok(() -> {
                                                IOFragment.this.x.fragment.setSelectMode(false);
                                                IOFragment.this.x.fragment.update();
                                            }).show();

                                        }
                                    }).performAction();

                                } catch (Exception e) {
                                    L.e(IOFragment.TAG, e);
                                }
                            }, IO.this.getMarkedFiles(), null, "", IOFragment.this.x.activity.getCurDir());
                        } else if (which == 1) {
                            IO.this.COPY_TO_SD_CARD();
                        }
                    } catch (Exception e) {
                        L.e(IOFragment.TAG, e);
                    }

                }

                @Override
                public void onBnCancel() {

                }
            });
        }


        /**
         * Move without the first choice dialog and without the empty-selection check; success and
         * failure are handled the same way as in clickMenu2Move.
         */
        void ven_clickMenu2Move() throws Exception {

            new DlgChooseDirExpandedView(x.activity, d -> {
                try {
                    new PasteEntriesAction2(x.activity, d, getMarkedFiles(), false, operResult -> {
                        if (operResult.ok) {
                            DlgToast.showShort(x.activity, x.activity.getString(R.string.action_success));
                            x.fragment.setSelectMode(false);
                            x.fragment.update();
                        } else {

                            String msg = "";
                            msg += x.activity.getString(R.string.action_failed);
                            msg += "\n\n";
                            msg += operResult.errors;

                            new DlgOkW(x.activity).message(msg).ok(() -> {
                                x.fragment.setSelectMode(false);
                                x.fragment.update();
                            }).show();

                        }
                    }).performAction();

                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }, getMarkedFiles(), null, "", x.activity.getCurDir());

        }


        /**
         * Asks how to prepare the files before sharing: decrypted, as stored with the current
         * password, or re-encrypted with a new password. The share folder is cleared before each
         * of the three paths.
         */
        void clickMenu2Share() {


            if (getMarkedFiles().size() == 0) {
                DlgOk.show(x.activity, x.activity.getString(R.string.nothing_selected), null);
                return;
            }
            DlgList.show(x.activity, x.activity.getString(R.string.before_share),
                    new String[]{
                            x.activity.getString(R.string.decrypt),
                            x.activity.getString(R.string.encrypt_with_current_password),
                            x.activity.getString(R.string.reencrypt_with_different_password),

                    }, new DlgList.IResult() {
                        @Override
                        public void onItemClick(int which) {
                            try {
                                ShareInternalImageFile shareFile = new ShareInternalImageFile();
                                shareFile.cleanShareDir(IOFragment.this.x.activity);

                                if (which == 0) {
                                    IO.this.share_DECRYPTED(shareFile);
                                } else if (which == 1) {
                                    IO.this.share_ENCRYPT_WITH_CURRENT_PASSWORD(shareFile);
                                } else if (which == 2) {
                                    IO.this.share_REENCRYPT_WITH_DIFFERENT_PASSWORD(shareFile);
                                }
                            } catch (Exception e) {
                                L.e(IOFragment.TAG, e);
                            }

                        }

                        @Override
                        public void onBnCancel() {

                        }
                    });
        }


        /**
         * Stores the installed version code so updateUpdates hides the updates icon, then opens
         * the updates screen.
         */
        void clickMenu1Updates() throws PackageManager.NameNotFoundException {
            AppPrefs prefs = new AppPrefs(x.activity);
            Integer pkgVersionCode = App.getAppVersionCode(x.activity);
            prefs.set_app_version(String.valueOf(pkgVersionCode));

            x.activity.launchUpdates(0);
        }

        /**
         * In builds with limited functions and without PRO, the camera may be opened 3 times per
         * day: counts 0, 1 and 2 launch and increment, and at 3 the buy dialog is shown instead.
         * The count goes up only after launchCamera returns without throwing.
         */
        void clickMenu1VideoCamera() throws Exception {
            Log.d(TAG, "clickMenu1VideoCamera: ");
            String action = "videocam";
            if (XBuildConfig.isLimitFunctions()
                    && !x.activity.billing.isPROPurchased(_activity())
                    && InsideDayCounter.pub.value(x.activity, action) >= 3) {
                _activity().billing.showBuyDlg(_activity(), "upgrade_to_pro_150",
                        getString(R.string.camera) + " - " + getString(R.string.day_limit_reached));
            } else {
                this.launchCamera();
                if (XBuildConfig.isLimitFunctions()) {
                    InsideDayCounter.pub.increment(x.activity, action);
                }
            }
        }


        /**
         * Records that the PRO dialog has been shown, then opens the purchase dialog with no extra
         * message.
         */
        void clickMenu1Help() {
            PreferenceManager.getDefaultSharedPreferences(x.activity)
                    .edit()
                    .putBoolean("pro_dialog_shown", true)
                    .apply();
            x.activity.billing.showBuyDlg(x.activity, "upgrade_to_pro_150", null);
        }


        /**
         * Starts TakePictureService and opens the camera screen with the current folder id, the
         * storage path and whether that path is on removable storage; the result arrives in
         * onActivityResult with CAMERA_REQUEST_CODE.
         */
        private void launchCamera() throws Exception {
            x.activity.startService(new Intent(x.activity, TakePictureService.class));

            Intent intent = new Intent(x.activity, MainActivity.class);

            intent.putExtra("galleryDirPathDFileId", x.activity.getCurDir().getFileId());

            AppPrefs prefs = new AppPrefs(x.activity);
            String storagePath = prefs.get_storage_path();

            boolean externalRemovable = XIO.isExternalRemovable(new File(storagePath));
            intent.putExtra("storageIsExternalRemovable", externalRemovable);
            intent.putExtra("storage", storagePath);

            IOFragment.this.startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }

        /**
         * Shared completion handler for exports; hides the spinner and shows a plain success
         * dialog, while the message itself is only logged.
         */
        private void success(String message) {
            Log.d(TAG, message);

            showProgress(false);

            Dlg.ok(x.activity).message(R.string.success).show();
        }

        /**
         * Shared failure handler; the dialog shows the exception's toString(), which includes its
         * class name.
         */
        private void fail(Throwable e) {
            Log.e(TAG, "", e);

            showProgress(false);

            Dlg.ok(x.activity).message(getString(R.string.fail) + "\n\n" + e.toString()).show();
        }

        /**
         * Export choice list; each item starts a new export object, so no answers are carried over
         * from an earlier run.
         */
        private void COPY_TO_SD_CARD() {
            Dlg.list(x.activity, this::fail)
                    .addItem(R.string.decrypt, (idx) -> new COPY_TO_SD_CARD__DECRYPT().run())
                    .addItem(R.string.encrypt_with_current_password, (idx) -> new COPY_TO_SD_CARD__ENCRYPT_WITH_CURRENT_PASSWORD().run())
                    .addItem(R.string.reencrypt_with_different_password, (idx) -> new COPY_TO_SD_CARD__ENCRYPT_WITH_DIFFERENT_PASSWORD().run())
                    .cancelable(true)
                    .show();
        }

        /**
         * Asks for a password and shares re-encrypted copies: each file is decrypted with the
         * stored password into the internal temp folder, encrypted with the new password into the
         * share folder with ".splc" appended, and the temp copy is deleted. An empty password is
         * rejected before any file is touched.
         */
        private void share_REENCRYPT_WITH_DIFFERENT_PASSWORD(ShareInternalImageFile shareFile) {
            DlgEditW dlg = new DlgEditW(x.activity).title(R.string.enter_pass);
            dlg.ok((pass) -> {

                if (StringUtil.isNullOrEmpty(pass)) {
                    DlgOkW w = new DlgOkW(getActivity());
                    w.message(getString(R.string.pass_warn_empty));
                    w.show();
                    return;
                }


                List<File> files = new ArrayList<>();
                for (DFile f : getMarkedFiles()) {
                    if (f.isDirectory())
                        continue;
                    File dest = XIO.combine(shareFile.getShareDir(x.activity, true), f.getName() + ".splc");
                    File src = x.dFileUtil.getFile(f);

                    // Free phone storage must be strictly greater than the source size, e.g. 50 MB
                    // free and a 50 MB file stops the whole share. Files already written to the
                    // share folder stay there and nothing is shared.
                    if (Memory.phone_storage_free() <= src.length()) {
                        DlgOkW w = new DlgOkW(getActivity());
                        w.message(R.string.file_size_exceeds_available_memory_export);
                        w.show();
                        return;
                    }


                    File tempDec = XIO.combine(FileUtil.getInternalTempDir(x.activity), dest.getName());

                    CryptoSwitcher.decryptF2F(SavePass.get_pass(x.activity), src, tempDec);
                    CryptoSwitcher.encryptF2F(pass, tempDec, dest);
                    XFile.delete(tempDec);

                    l("Share multiply Decrypt-1: " + src.getAbsolutePath());
                    l("Share multiply Decrypt-2: " + dest.getAbsolutePath());

                    files.add(dest);
                }


                shareFile.shareFiles(x.activity, files);
            });
            dlg.show();
        }


        /**
         * Shares the stored files as they are, copied byte for byte under their display names with
         * ".splc" appended; folders in the selection are skipped.
         */
        private void share_ENCRYPT_WITH_CURRENT_PASSWORD(ShareInternalImageFile shareFile) throws Exception {
            List<File> files = new ArrayList<>();

            for (DFile f : getMarkedFiles()) {
                if (f.isDirectory())
                    continue;

                File dest = XIO.combine(shareFile.getShareDir(x.activity, true), f.getName() + ".splc");
                File src = x.dFileUtil.getFile(f);
                XFile.copy(src, dest, true);
                l("Share multiply Decrypt-1: " + src.getAbsolutePath());
                l("Share multiply Decrypt-2: " + dest.getAbsolutePath());

                files.add(dest);
            }

            shareFile.shareFiles(x.activity, files);
        }


        /**
         * Decrypts each selected file with the stored password straight into the share folder
         * under its display name and shares the results; folders are skipped.
         */
        private void share_DECRYPTED(ShareInternalImageFile shareFile) throws Exception {
            List<File> files = new ArrayList<>();
            for (DFile f : getMarkedFiles()) {
                if (f.isDirectory())
                    continue;
                File dest = XIO.combine(shareFile.getShareDir(x.activity, false), f.getName());
                File src = x.dFileUtil.getFile(f);

                CryptoSwitcher.decryptF2F(SavePass.get_pass(x.activity), src, dest);
                l("Share multiply Decrypt-1: " + src.getAbsolutePath());
                l("Share multiply Decrypt-2: " + dest.getAbsolutePath());

                files.add(dest);
            }

            shareFile.shareFiles(x.activity, files);
        }

        /**
         * Maps the selector's marked positions back to DFile entries, in list order; the result is
         * correct only while x.items is the list the marks were made on.
         */
        List<DFile> getMarkedFiles() {
            List<DFile> list = new ArrayList<>();
            for (int i = 0; i < x.items.size(); i++) {
                if (x.selector.isSelected(i)) {
                    list.add(x.items.get(i));
                }
            }
            return list;
        }

        /**
         * Path of the current folder relative to the root, as built by DFileUtil.
         */
        String getCurrentFolderPath() throws Exception {
            return new DFileUtil(x.activity).getRelativePath(x.activity.getCurDir());
        }


        /**
         * Same daily limit scheme as the camera but with 2 free uses: counts 0 and 1 launch the
         * slide show, and 2 or more show the buy dialog. The current star filter is passed so the
         * slides match the grid.
         */
        public void clickSlides() throws Exception {
            String action = "slides";
            if (XBuildConfig.isLimitFunctions()
                    && !x.activity.billing.isPROPurchased(_activity())
                    && InsideDayCounter.pub.value(x.activity, action) >= 2) {
                _activity().billing.showBuyDlg(_activity(), "upgrade_to_pro_150",
                        getString(R.string.slide_show) + " - " + getString(R.string.day_limit_reached));
            } else {
                x.activity.launchSlides(x.star.value);
                if (XBuildConfig.isLimitFunctions()) {
                    InsideDayCounter.pub.increment(x.activity, action);
                }
            }
        }

        /**
         * Selection options menu: delete, information for the first selected entry, and a video
         * built from the selected photos.
         */
        public void clickMenu2Options() throws Exception {
            DlgActions actList = Dlg.actions(_activity(), IOFragment.this::e);

            actList.addItem(new Act(getString(R.string.delete), R.drawable.ic_baseline_delete_outline_24, this::clickMenu2Delete, false));

            actList.addItem(new Act(getString(R.string.information), R.drawable.ic_baseline_info_24, this::clickMenu2Info, false));


            actList.addItem(new Act(getString(R.string.video_from_photo), R.drawable.ic_baseline_video_library_24, this::launchBitmap2Video, false));

            actList.hideCancel(true);
            actList.show();
        }

        public void clickMenu2Bitmap2Video() throws Exception {
            Bitmap2Video bitmap2Video = new Bitmap2Video();
            bitmap2Video.run(x.activity);
        }

        /**
         * Turns the selected images into an H.264 MP4 with a soundtrack, saves it as a new file in
         * the current folder and reloads the grid.
         */
        public class Bitmap2Video {
            public static final int VIDEO_WIDTH = 1280;
            public static final int VIDEO_HEIGHT = 720;

            /**
             * Decodes all images first, then clears the temp folder and creates a uniquely named
             * .mp4 there. Encoding is posted to a Handler, and the completion listener stores the
             * result or reports the error.
             */
            public void run(Context context) throws Exception {

                List<Bitmap> bitmaps = getImages();

                File tempDecryptedPhotoDIR = FileUtil.getInternalTempDecryptedPhotoDIR(context);
                XDir.delete(tempDecryptedPhotoDIR);
                XDir.create(tempDecryptedPhotoDIR);
                File video = new File(tempDecryptedPhotoDIR, XFile.getUniqueName("", "mp4"));

                String mime = "video/avc";
                int iFrameInterval = 10;
                // Bit rate of 1,500,000 bits per second with a key frame every 10, at 1280x720;
                // frameSec of 1.1 goes to the muxer together with the output path.
                int bitRate = 1500000;
                float frameSec = 1.1f;
                MuxerConfig config = new MuxerConfig(video, VIDEO_WIDTH, VIDEO_HEIGHT, mime,
                        4, 10f, bitRate,
                        new Mp4FrameMuxer(video.getAbsolutePath(), frameSec),
                        iFrameInterval, null);

                Muxer encoder = new Muxer(context, config);

                encoder.setOnMuxingCompletedListener(new MuxingCompletionListener() {
                    @Override
                    public void onVideoSuccessful(File videoFile) {
                        Log.d("Bitmap2Video", "Video muxed - file: " + videoFile.getAbsolutePath());
                        try {
                            // Copies the finished video into the vault before reloading, so the
                            // new entry is part of the reloaded list.
                            Bitmap2Video.this.safeDFile(videoFile);

                            IOFragment.this.x.fragment.update();
                        } catch (Exception e) {
                            IOFragment.this.e(e);
                        }
                    }

                    @Override
                    public void onVideoError(Throwable t) {
                        Log.e("Bitmap2Video", "There was an error muxing the video" + t.toString());
                        IOFragment.this.e(t);
                    }
                });

                new Handler().post(() -> {
                    // Runs the muxer on the thread that owns this Handler, after the current work
                    // has returned, with the bundled music resource as the audio track.
                    encoder.mux(bitmaps, R.raw.bensound_happyrock);
                });


            }

            /**
             * Decrypts each selected file to a temp file, loads it as a Bitmap and scales it to
             * fit 1280x720, then wipes and recreates the temp folder so only one decrypted file
             * exists at a time. All scaled bitmaps are held in memory until muxing.
             */
            private List<Bitmap> getImages() throws Exception {
                List<DFile> markedFiles = getMarkedFiles();

                List<Bitmap> bitmaps = new ArrayList<>();
                File internalTempDecryptedPhotoDIR = FileUtil.getInternalTempDecryptedPhotoDIR(x.activity);

                for (DFile f : markedFiles) {

                    File src = x.activity.dfu.getFile(f);
                    File dest = XFile.combine(internalTempDecryptedPhotoDIR, EncrypterMy.getNewUUID());

                    Decoder d = new Decoder(SavePass.get_pass(getActivity()), src, dest);
                    d.decode();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap img = BitmapFactory.decodeFile(dest.getAbsolutePath(), options);
                    // fit the image into the video frame keeping its aspect ratio
                    float scaleX = img.getWidth() / (float) VIDEO_WIDTH;
                    float scaleY = img.getHeight() / (float) VIDEO_HEIGHT;
                    float scale;
                    // The larger ratio wins so both sides fit. For a 4000x3000 photo, scaleX =
                    // 3.125 and scaleY = 4.167, so it becomes 960x720; for a 640x360 image both
                    // ratios are 0.5 and it is enlarged to 1280x720.
                    if (scaleX > scaleY) {
                        scale = scaleX;
                    } else {
                        scale = scaleY;
                    }
                    float width = img.getWidth() / scale;
                    float height = img.getHeight() / scale;

                    img = Bitmap.createScaledBitmap(img, (int) width, (int) height, true);
                    l(img.getWidth());
                    l(img.getHeight());
                    bitmaps.add(img);

                    XDir.delete(internalTempDecryptedPhotoDIR);
                    XDir.create(internalTempDecryptedPhotoDIR);
                }


                return bitmaps;
            }

            /**
             * Creates a DFile row for the video in the current folder, writes its bytes through
             * dfu, and caches a thumbnail from the plain temp video for the stored file's path.
             */
            private void safeDFile(File videoFile) throws Exception {
                l("safeDFile");

                TotalActivity a = x.activity;
                DFile dirEntry = a.dfu.createFile(a.getCurDir().getFileId(), videoFile.getName());
                a.dfu.setFileBytes(dirEntry, XFile.readAllBytes(videoFile));
                ThumbnailCache.cacheThumbnail(a, a.dfu.getFile(dirEntry).getAbsolutePath(), videoFile);
            }


        }

    }


}
