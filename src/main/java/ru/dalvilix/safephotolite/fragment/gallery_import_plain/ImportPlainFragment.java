/*
 * Shows the phone's images, videos or audio files in a grid so the user can pick several and
 * confirm with OK. newInstance stores the media type in the arguments. onCreateView wires the
 * toolbar buttons and calls update, which builds a fresh X state object, picks the adapter for the
 * type and starts the loader. The reload callback kept in X queries the device media, sorts it
 * newest first and clears the selection. Cell taps toggle entries in the Selector and keep the
 * counter, the selection bar and the OK button in step. Toolbar clicks go through XonClick to the
 * Disk helper.
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.vs.lock.SavePass;

import java.util.ArrayList;
import java.util.Comparator;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.image.ImageUtil;
import ru.dalvilix.safephotolite.util.image.VideoInfo;
import ru.dalvilix.safephotolite.util.lazylist.ImageLoader;
import ru.dalvilix.safephotolite.util.listeners.OCL;
import ru.dalvilix.safephotolite.util.view.DigitTextView2;

public class ImportPlainFragment extends Fragment {
    public AQuery mAQuery;

    private View rootView;
    public X x;

    private final static String TAG = "ImportPlainFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_io, container, false);
            mAQuery = new AQuery(rootView);

            // Folder navigation, options, help and add are hidden on this screen and cancel is
            // shown. In the selection bar only cancel and OK stay usable.
            mAQuery.id(R.id.dirs_passlock).clicked(clickListener);
            mAQuery.id(R.id.dirs_level_up).clicked(clickListener).gone();
            mAQuery.id(R.id.dirs_options).clicked(clickListener).gone();
            mAQuery.id(R.id.dirs_help).clicked(clickListener).gone();
            mAQuery.id(R.id.dirs_add).clicked(clickListener).gone();
            mAQuery.id(R.id.cancel).clicked(clickListener).visible();

            mAQuery.id(R.id.selectCancel).clicked(clickListener);
            mAQuery.id(R.id.selectRename).clicked(clickListener).gone();
            mAQuery.id(R.id.selectMove).clicked(clickListener).gone();
            mAQuery.id(R.id.selectPassLock).clicked(clickListener).gone();
            mAQuery.id(R.id.selectOk).clicked(clickListener);

            // update needs mAQuery already set, since it writes the title and finds the grid
            // through it. Any exception is logged and rootView is still returned.
            update();
        } catch (Exception e) {
            L.e(TAG, e);
        }

        return rootView;
    }

    /**
     * The type goes into the arguments under "FileType", and update and the reload callback read
     * it back with that same key.
     */
    public static ImportPlainFragment newInstance(ImageLoader.FileType fileType) {
        ImportPlainFragment fragment = new ImportPlainFragment();
        Bundle args = new Bundle();
        args.putSerializable("FileType", fileType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.d(TAG, "onConfigurationChanged");
        // Landscape uses 5 columns and portrait 3, and imageWidth is the screen width divided by
        // that count. For example, a 1080-pixel-wide portrait screen gives 360. Any other
        // orientation value changes nothing. This uses x, so update must have run first.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            x.gridView.setNumColumns(5);
            x.imageWidth = (int) ImageUtil.getScreenSize(x.activity).width / 5;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            x.gridView.setNumColumns(3);
            x.imageWidth = (int) ImageUtil.getScreenSize(x.activity).width / 3;
        }
    }

    /**
     * Returns without change when the fragment is detached. Otherwise it replaces x whole, so the
     * adapter, loader and selector from an earlier call are no longer reachable from this
     * fragment.
     */
    public void update() throws Exception {
        TotalActivity activity = (TotalActivity) getActivity();
        if (activity == null) {
            return;
        }

        this.x = new X();

        this.x.rowTitleFontSize = -1;
        this.x.fragment = this;
        this.x.io = new Disk(this.x);

        mAQuery.id(R.id.dirs_title).text(R.string.select_photo_press_ok);

        this.x.activity = (TotalActivity) getActivity();
        this.x.items = new ArrayList<>();
        // Reloads the list for the type stored in the arguments. A type other than the three
        // leaves the current list in place. The selection is cleared because its keys are
        // positions in the old order.
        this.x.callback = () -> {
            L.d(TAG, "reInitItems(((");
            ImageLoader.FileType fileType = (ImageLoader.FileType) getArguments().getSerializable("FileType");
            if (fileType == ImageLoader.FileType.IMAGE) {
                this.x.items = ImageUtil.GetMediaInfo.getPhoneImages(this.x.activity);

            } else if (fileType == ImageLoader.FileType.VIDEO) {
                this.x.items = ImageUtil.GetMediaInfo.getPhoneVideos(this.x.activity);

            } else if (fileType == ImageLoader.FileType.AUDIO) {
                this.x.items = ImageUtil.GetMediaInfo.getPhoneAudios(this.x.activity);
            }

            L.d(TAG, "items.size", this.x.items.size());


            // DataComparator puts the newest date first.
            CollectionsUtil.sort(this.x.items, new DataComparator());
            this.x.selector.clearAll();

        };

        {
            this.x.noItemsMessage = getActivity().getString(R.string.import_plain_no_items_message);
        }

        // Uses the same 3 or 5 columns as the grid, so cell width matches the column count.
        this.x.imageWidth = (int) ImageUtil.getScreenSize(getActivity()).width / (ThemeUtil.screenIsPortrait(this.x.activity) ? 3 : 5);
        // The reload callback calls clearAll on this selector, so it has to exist before anything
        // can run that callback.
        this.x.selector = new Selector();
        this.x.pass = SavePass.get_pass(getActivity());
        this.x.dFileUtil = new DFileUtil(this.x.activity);

        this.x.idle = true;
        this.x.cachedFilesLimit = 100;
        this.x.gridView = mAQuery.id(R.id.grid_view).getGridView();
        // Both branches end by toggling the tapped position. Outside select mode, select mode is
        // switched on first, so one tap starts a selection with that item chosen. If a toggle
        // brings the count to zero, setCounter leaves select mode.
        this.x.gridView.setOnItemClickListener((adapterView, view, i, l) -> {

            L.d(TAG, "setOnItemClickListener");
            if (this.x.selector.selectMode) {
                L.d(TAG, "x.selector.selectMode");
                x.selector.toggle(i);
                setCounter(x.selector.getCount(), true);
                x.adapter.notifyDataSetChanged();
            } else {

                setSelectMode(true);
                x.selector.toggle(i);
                setCounter(x.selector.getCount(), true);
                x.adapter.notifyDataSetChanged();
            }
        });

        // An unknown type leaves the adapter null.
        ImageLoader.FileType fileType = (ImageLoader.FileType) getArguments().getSerializable("FileType");
        if (fileType == ImageLoader.FileType.IMAGE) {
            this.x.adapter = new ImageAdapter(this.x);
        } else if (fileType == ImageLoader.FileType.VIDEO) {
            this.x.adapter = new VideoAdapter(this.x);
        } else if (fileType == ImageLoader.FileType.AUDIO) {
            this.x.adapter = new AudioAdapter(this.x);
        }

        {

            // The loader receives the whole X, so it is built only after items, selector, grid and
            // adapter are in place.
            this.x.loader = new DelayLoader2(this.x);
            this.x.loader.update(false);
        }


        setPath(this.x.io.getCurrentFolderPath());
        mAQuery.id(R.id.container1).textColor(ThemeUtil.getBackgroundColor(getActivity()))
                .text(this.x.noItemsMessage)
                .backgroundColor(ThemeUtil.getTextColor(getActivity()));


        // The ARGB string is alpha 0x33 over white, which tints the spinner a faint translucent
        // white.
        mAQuery.id(R.id.progress).getProgressBar().getIndeterminateDrawable().setColorFilter(Color.parseColor("#" + "33" + "ffffff"),
                PorterDuff.Mode.SRC_IN);

        this.x.gridView.setNumColumns(!ThemeUtil.screenIsPortrait(getActivity()) ? 5 : 3);
    }


    /**
     * Swapping the arguments gives descending order by date. For example, dates 5 and 9 sort as 9,
     * 5. Long.compare avoids the overflow a subtraction could cause.
     */
    public class DataComparator implements Comparator<VideoInfo> {

        @Override
        public int compare(VideoInfo imageInfo1, VideoInfo imageInfo2) {
            return Long.compare(imageInfo2.date, imageInfo1.date);
        }
    }

    public void setPath(String path) {
        mAQuery.id(R.id.dirs_path).text(path);
    }

    /**
     * When the count falls to zero in select mode, this leaves select mode. setSelectMode then
     * calls back here with 0, but selectMode is already false by then, so the recursion stops
     * after one step. OK is shown only for a positive count.
     */
    private void setCounter(int value, boolean animated) {
        DigitTextView2 view = (DigitTextView2) mAQuery.id(R.id.selectCount).getView();
        if (animated) {
            view.setValue(value);
        } else {
            view.setValue_withoutAnimation(value);
        }

        if (value == 0 && x.selector.selectMode) {
            L.d(TAG, "value == 0");
            setSelectMode(false);


        }

        mAQuery.id(R.id.selectOk).visibility(value > 0 ? View.VISIBLE : View.GONE);
    }

    private void setSelectionMenu(boolean selectMode) {
        // Swaps the normal title bar for the selection bar and back.
        mAQuery.id(R.id.dirs_ll_sub).visibility(selectMode ? View.GONE : View.VISIBLE);
        mAQuery.id(R.id.actionBarSelect).visibility(selectMode ? View.VISIBLE : View.GONE);
    }

    /**
     * true marks positions 0 to items.size() - 1, enters select mode and sets the counter without
     * animation. false leaves select mode, which clears everything.
     */
    public void selectAll(final boolean cb) {
        L.d(TAG, "selectAll");
        if (cb) {
            x.selector.selectAll(x.items.size());
            setSelectMode(true);

            int count = x.selector.getCount();
            setCounter(count, false);
        } else {
            setSelectMode(false);
        }
        x.adapter.notifyDataSetChanged();
    }


    /**
     * Entering select mode leaves the selection untouched, so callers toggle or select afterwards.
     * Leaving it clears the selection, zeroes the counter and redraws the grid.
     */
    void setSelectMode(boolean selectMode) {
        L.d(TAG, "setSelectMode");
        x.selector.selectMode = selectMode;
        setSelectionMenu(selectMode);
        if (!x.selector.selectMode) {
            x.selector.clearAll();

            setCounter(0, false);
            x.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exceptions thrown by the Disk actions are logged here instead of reaching the click
     * dispatcher.
     */
    private final OCL clickListener = new OCL() {
        @Override
        public void onC(View v) {
            try {
                XonClick(v);
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    };

    /**
     * Dispatches on view id. Both lock buttons lead to the same action. Selection cancel is
     * handled in this fragment, and every other id goes to Disk.
     */
    public void XonClick(View v) throws Exception {
        if (v.getId() == R.id.dirs_options) {
            x.io.clickMenu1Options();
        } else if (v.getId() == R.id.dirs_level_up) {
            x.io.clickMenu1DirUp();
        } else if (v.getId() == R.id.dirs_passlock || v.getId() == (R.id.selectPassLock)) {
            x.io.clickMenu1Lock();
        } else if (v.getId() == R.id.dirs_add) {
            x.io.clickMenu1Add();
        } else if (v.getId() == R.id.cancel) {
            x.io.clickMenu1Cancel();
        } else if (v.getId() == R.id.selectCancel) {
            setSelectMode(false);
        } else if (v.getId() == R.id.selectRename) {
            x.io.clickMenu2Rename();
        } else if (v.getId() == R.id.selectMove) {
            x.io.clickMenu2Move();
        } else if (v.getId() == R.id.dirs_help) {
            x.io.clickMenu1Help();
        } else if (v.getId() == R.id.selectOk) {
            x.io.clickMenu2Ok();
        }
    }
}
