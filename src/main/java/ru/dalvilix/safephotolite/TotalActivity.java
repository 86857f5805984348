/*
 * Runs the app's single main screen, which swaps feature fragments in one container and keeps the
 * gallery position that they share. First creation sets up logging, storage, billing and the
 * privacy flags. After storage permission it clears temp data, opens the gallery fragment and
 * imports anything shared into the app. A delayed check then decides whether to show a Google or a
 * Yandex banner. Shared and camera content is copied into a private temp folder before the import
 * or save actions run. The last clicked entry is kept across recreation by its file id.
 */
package ru.dalvilix.safephotolite;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.orhanobut.hawk.Hawk;
import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.BaseActivity;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.dalvilix.safephotolite.base.XPermission;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.billing.AppBilling;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileScheme;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.fragment.about.AdAboutAppFragment;
import ru.dalvilix.safephotolite.fragment.bimap2video.Bitmap2VideoFragment;
import ru.dalvilix.safephotolite.fragment.gallery_import_plain.ImportPlainFragment;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.fragment.media.MediaPagerFragment;
import ru.dalvilix.safephotolite.fragment.photo_edit.CropFragment;
import ru.dalvilix.safephotolite.fragment.photo_edit.PaintFragment;
import ru.dalvilix.safephotolite.fragment.settings.SettingsFragment;
import ru.dalvilix.safephotolite.fragment.slides.SlidesFragment;
import ru.dalvilix.safephotolite.fragment.updates.UpdatesFragment;
import ru.dalvilix.safephotolite.import_.DataImportAction2;
import ru.dalvilix.safephotolite.import_.DataImportAction2.EncryptionMode;
import ru.dalvilix.safephotolite.import_.ImportAction_encryptedWithCurrentPass_Shared;
import ru.dalvilix.safephotolite.pass.DFileReencryptAllUtil;
import ru.dalvilix.safephotolite.test.TestRun;
import ru.dalvilix.safephotolite.util.AppRater;
import ru.dalvilix.safephotolite.util.DateUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.XLocale;
import ru.dalvilix.safephotolite.util.camera.CameraFactory;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ImageLoader;

import static ru.dalvilix.safephotolite.import_.DataImportAction2.DeleteOriginalFilesMode.DELETE;
import static ru.dalvilix.safephotolite.import_.DataImportAction2.DeleteOriginalFilesMode.NOT_DELETE;

public class TotalActivity extends BaseActivity implements _IError {
    private static final String TAG = "TotalActivity";
    XPermission permission = new XPermission(this);
    /**
     * Holds the Rx subscriptions tied to this screen; onDestroy disposes it unless it is already
     * disposed.
     */
    public CompositeDisposable cd = new CompositeDisposable();
    public DFileUtil dfu;
    public AppPrefs prefs;
    /**
     * Only the Google banner is kept here; the Yandex view in init_YandexBanner is a local
     * variable, so onPause, onResume and onDestroy act only on this one.
     */
    AdView adView;
    public AppBilling billing;

    private AppRater appRater;

    public List<DFile> export;

    /**
     * Hides the whole ad container, not just one banner; GONE also frees its layout space.
     */
    public void setAdsVisible(boolean isVisible) {
        findViewById(R.id.adContainer).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    void init_GoogleBanner() {
        li("4. init_GoogleBanner");

        // The callback is empty and the load below is requested at once, without waiting for
        // initialization to finish.
        MobileAds.initialize(this, initializationStatus -> {
        });

        adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Logged only to show whether the SDK treats this device as a test device.
        l("isTestDevice: " + adRequest.isTestDevice(this));

    }

    void init_YandexBanner() {
        li("4. init_YandexBanner");

        // The unit id is replaced by the demo unit only when isYandexTestBanner is true.
        String sBannerAdUnitId = "YOUR_YANDEX_AD_UNIT_ID";
        if (XBuildConfig.isYandexTestBanner()) {
            sBannerAdUnitId = "R-M-DEMO-320x50";
        }

        final BannerAdView adView = findViewById(R.id.yandexAdView);
        adView.setVisibility(View.VISIBLE);

        adView.setAdUnitId(sBannerAdUnitId);
        adView.setAdSize(AdSize.BANNER_320x50);

        final com.yandex.mobile.ads.common.AdRequest adRequest = new com.yandex.mobile.ads.common.AdRequest.Builder().build();

        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                li("onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                li("onAdFailedToLoad");
            }

            @Override
            public void onAdClicked() {
                li("onAdClicked");
            }

            @Override
            public void onLeftApplication() {
                li("onLeftApplication");
            }

            @Override
            public void onReturnedToApplication() {
                li("onReturnedToApplication");
            }

            @Override
            public void onImpression(@Nullable ImpressionData impressionData) {
                li("onReturnedToApplication");
            }
        });
        adView.loadAd(adRequest);

    }


    /**
     * adView is null unless the Google banner was set up, so the check skips it in every other
     * case.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        billing.onDestroy();

        // Disposing ends any subscriptions still running so they cannot call back into a destroyed
        // activity.
        if (cd != null && !cd.isDisposed()) {
            cd.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // lastClicked() falls back to the root entry, and any failure is only logged so that
        // saving state goes on.
        try {
            L.d(TAG, "onSaveInstanceState");

            long save_lastClickedEntry_id = lastClicked().getFileId();
            outState.putLong("last_clicked_entry_file_id", save_lastClickedEntry_id);
        } catch (Exception e) {
            L.e(TAG, e);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Logs under the tag "bbb" only when isLogInRelease is true; the numbers passed in mark how
     * far the banner checks got.
     */
    void li(Object info) {
        if (XBuildConfig.isLogInRelease()) {
            Log.i("bbb", String.valueOf(info));
        }
    }

    @Override
    protected void onCreateX(Bundle savedInstanceState) throws Exception {
        Log.d(TAG, "onCreateX: ");
        initLog();

        // Hawk must be initialized before any code that reads or writes through it.
        Hawk.init(this).build();

        fix();

        permission = new XPermission(this);
        dfu = new DFileUtil(this);

        appRater = new AppRater(this);

        CryptoSwitcher.isPro = true;

        {
            // prefs must exist before secure_excludeFromRecentTasks and secure_offScreenshots
            // below, which read it.
            prefs = new AppPrefs(getActivity());

            billing = new AppBilling(this, () -> {
            });
            // Setting off from isVen comes before init; an init failure is caught by try_ and does
            // not stop onCreateX.
            billing.off = XBuildConfig.isVen();

            try_(() -> {
                billing.init(this);
            });

        }

        secure_excludeFromRecentTasks();
        secure_offScreenshots();

        cleanCache();

        // On recreation the saved id is looked up again. The entry stored may be whatever find
        // returns; if it is null, lastClicked and getCurDir fall back to the root.
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreateX: state != null");

            long id = savedInstanceState.getLong("last_clicked_entry_file_id");

            DFile dfile = dfu.dao().find(id);
            setLastClickedEntry(dfile);
        }

        // Permission, cleanup, gallery launch and share handling run only on first creation, not
        // after a restore.
        if (savedInstanceState == null) {
            permission.executeCodeUsingPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 122, () -> {

                try {
                    li(-2);

                    // Runs the banner check 2000 ms later, after billing has had time to start.
                    // Each gate returns early: all ads off, remote flag off, PRO bought, or too
                    // few files.
                    new Handler().postDelayed(() -> {

                        li("billing._isReady:");
                        li(billing._isReady);

                        li(-1);

                        {
                            if (XBuildConfig.isAllAdsOff()) {
                                return;
                            }

                            li(0);

                            if (!XFirebase.ads_banner_1_on()) {
                                return;
                            }

                            li(1);

                            if (billing.isPROPurchased(this)) {
                                return;
                            }

                            li(2);

                            // The banner is shown only once the app's files folder passes the
                            // filter built from this remote threshold n.
                            long n = XFirebase.ads_banner_1_on_if_files_count_x();
                            XDir.isFilesCountInEntryMoreThanOrEqualN filter = new XDir.isFilesCountInEntryMoreThanOrEqualN(n);

                            li(3);

                            try_(() -> {

                                if (!filter.result(FileUtil.getExternalAppFilesDir(this))) {
                                    return;
                                }

                                li(4);

                                // Google is used when the remote flag asks for it or the locale is
                                // not Russian; only a Russian locale with the flag off gets
                                // Yandex.
                                if (XFirebase.goo_else_yan_ads() || !XLocale.isRu()) {
                                    init_GoogleBanner();
                                } else {
                                    init_YandexBanner();
                                }

                                li(5);
                            });
                        }
                    }, 2000);

                    L.d(TAG, "onCreate: 9");

                    // Lists the entries whose directory column is 0, meaning file records and not
                    // folders.
                    List<DFile> files = DatabaseDaoFactory.getInstance(getActivity()).getDao(DFile.class).list(DFileScheme.COLUMN_ISDIR, 0);

                    L.d(TAG, "onCreate: 11");
                    // The database holds files but the files folder is empty or cannot be listed,
                    // so the user is warned and shown the expected path.
                    if (files.size() > 0) {
                        String[] list = FileUtil.getExternalAppFilesDir(getActivity()).list();

                        L.d(TAG, "onCreate: 12");
                        if (list == null || list.length == 0) {
                            String path = XDir.combine(FileUtil.getExternalAppDir(this), "files").getAbsolutePath();
                            DlgOkW dlg = new DlgOkW(getActivity());
                            dlg.message(getString(R.string.files_size_zero_and_db_files_not, path));
                            dlg.show();
                        }
                    }

                    L.d(TAG, "onCreate: 13");
                    // Failing to clear decrypted temp photos is only logged, so the steps after it
                    // still run.
                    try {
                        FileUtil.clearInternalTempDecryptedPhotoDIR(this);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }

                    L.d(TAG, "onCreate: 14");
                    // The folders must exist before the gallery fragment opens and before a shared
                    // item is imported into them.
                    FileUtil.createExternalDirectoriesTree_AndCleanTempDir(getActivity());
                    L.d(TAG, "onCreate: 15");
                    launchIO();
                    L.d(TAG, "onCreate: 16");
                    // Handles the intent that started the app; onNewIntent covers intents that
                    // come later.
                    handleACTION_SEND();
                    L.d(TAG, "onCreate: 17");

                } catch (Exception e) {
                    L.e(TAG, e);
                }
            });

            TestRun._0(getActivity());
        }

        L.d(TAG, "onCreate: 10");
    }

    private void initLog() {
        // Turns app logging on, points it at this activity and installs its catch-all handler
        // before the rest of setup.
        L.active = true;
        L.activity = getActivity();
        L.catchAll();
    }

    private void cleanCache() {
        // Writes a fixed value to this camera preference on every creation, before the camera
        // cache is emptied.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("preference_camera_crypt_finish", 2).apply();

        File camera_cache_folder = new File(this.getCacheDir(), "vs_camera");
        Log.d(TAG, "onCreateX: camera_cache_folder: " + camera_cache_folder.getAbsolutePath());
        // Empties vs_camera in the cache dir; a failure is logged and does not stop creation.
        if (camera_cache_folder.exists()) {
            try {
                XDir.clean(camera_cache_folder);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private void secure_excludeFromRecentTasks() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            // Only the first app task gets the flag, taken from the hide_from_recent preference.
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null && tasks.size() > 0) {
                tasks.get(0).setExcludeFromRecents(prefs.hide_from_recent());
            }
        }
    }

    private void secure_offScreenshots() {
        // FLAG_SECURE blocks screenshots and screen recording of this window unless the user
        // allowed screenshots.
        if (prefs.get_allow_screenshots()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected int pinCodeColor() {
        return ContextCompat.getColor(this, R.color.colorBlueStatusBar);
    }

    @Override
    protected int layout() {
        return R.layout.activity_total;
    }

    private void fix() {
    }

    public Fragment getCurrentFragmentX() {
        return this.getFragment();
    }

    @Override
    protected boolean backPressed() throws Exception {

        l("backPressed");

        Fragment fragment = getCurrentFragmentX();

        // Four fragment types handle Back themselves and their result is returned as is.
        if (fragment instanceof UpdatesFragment) {
            UpdatesFragment f = (UpdatesFragment) fragment;
            return f.backPressed(f);

        } else if (fragment instanceof IOFragment) {

            return ((IOFragment) fragment).backPressed();

        } else if (fragment instanceof MediaPagerFragment) {

            return ((MediaPagerFragment) fragment).backPressed();

        } else if (fragment instanceof AdAboutAppFragment) {

            return ((AdAboutAppFragment) fragment).backPressed();

        }

        // Back from any other fragment goes to the gallery screen and returns true.
        launchIO();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        // In isVen builds the activity finishes itself on each resume once the clock passes a
        // fixed cutoff.
        if (XBuildConfig.isVen()) {
            long l1 = DateUtil.dateToLong(DateUtil.getDate(2022, 4, 22));
            if (System.currentTimeMillis() > l1) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        L.d(TAG, "onPause");
        try {
            if (adView != null) {
                adView.pause();
            }

            // super.onPause is inside the try, so an exception from it is logged instead of
            // thrown.
            super.onPause();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so XPermission can run the code waiting on request 122 in onCreateX.
        permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The shared position in the gallery, set by fragments and used to choose the folder for new
     * files.
     */
    private DFile lastClickedEntry;

    /**
     * If nothing was clicked, the root is stored and returned. A clicked file gives its parent
     * folder, a clicked folder gives itself. For example, a photo in folder A gives A, reloaded by
     * id. If the reload finds nothing, the root is used.
     */
    public DFile getCurDir() throws Exception {

        if (lastClickedEntry == null) {
            lastClickedEntry = dfu.getRoot();
            return lastClickedEntry;
        }

        DFile dir = lastClickedEntry.isDirectory() ? lastClickedEntry : dfu.getParentDir(lastClickedEntry);

        if (dir != null) {
            dir = dfu.dao().find(dir.getFileId()); // reload the entry from the database
        }

        if (dir == null) {
            dir = dfu.getRoot();
        }

        return dir;
    }

    public void setLastClickedEntry(DFile entry) {
        this.lastClickedEntry = entry;
    }

    /**
     * Unlike getCurDir this returns the entry itself, file or folder, and stores the root when
     * nothing is set.
     */
    public DFile lastClicked() throws Exception {

        if (lastClickedEntry == null) {
            lastClickedEntry = dfu.getRoot();
        }

        return lastClickedEntry;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            L.d(TAG, "onNewIntent");

            // setIntent comes first because handleACTION_SEND reads getIntent().
            setIntent(intent);
            handleACTION_SEND();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    void handleACTION_SEND() throws Exception {
        L.d(TAG, "handleACTION_SEND");

        Intent intent = getIntent();

        String action = intent.getAction();
        String type = intent.getType();

        // A single send takes an image or a video; other types, and a send with no type, are
        // ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            } else if (type.startsWith("video/")) {
                handleSendVideo(intent); // Handle single video being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            // A view intent is handled only when its explicit component names this app's own
            // package.
            ComponentName component = intent.getComponent();
            if (component != null) {
                String packageName = component.getPackageName();
                if (packageName.equals("ru.dalvilix.safephotolite")) {
                    L.d(TAG, "handleSendSPLC");

                    Uri uri = intent.getData();
                    if (uri != null) {
                        List<File> files = new ArrayList<>();
                        File file = getImageFileFromUri(uri);
                        files.add(file);

                        // In isVen builds the file is imported as encrypted with the current
                        // password; otherwise the mode comes from the URI and originals are kept.
                        if (XBuildConfig.isVen()) {
                            new ImportAction_encryptedWithCurrentPass_Shared(this, files).performAction();
                        } else {
                            DataImportAction2.EncryptionMode mode = getEncryptionMode_forImage(uri);
                            new DataImportAction2(getActivity(), files, mode, NOT_DELETE).performAction();
                        }
                    }
                }

            }
        }

    }

    /**
     * Copies the content of uri into a new folder named by a random UUID, so two shares with the
     * same file name cannot overwrite each other. It throws a message with the URI path when
     * neither copy works.
     */
    File getImageFileFromUri(Uri uri) throws Exception {
        L.d(TAG, "getImageFileFromUri: ");
        L.d(TAG, uri.toString());
        L.d(TAG, uri.getPath());

        // the content is always copied into a new temp directory
        if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null && isInAppDataDir(new File(uri.getPath()))) {
            throw new Exception(getActivity().getString(R.string.error_handle_send_image) + "\n" + "\n" + uri.getPath());
        }

        // The per-call folder sits in the internal temp dir that onCreateX clears.
        File imageTempDir = XIO.combine(FileUtil.getInternalTempDir(getActivity()), UUID.randomUUID().toString());
        XDir.create(imageTempDir);

        File imageFile = null;
        String fileName = null;

        String path = null;
        // The real path is used only for the file name and the fallback; if it can't be resolved,
        // path stays null and the name becomes a UUID.
        try {
            path = XIO.getRealPathFromUri(getActivity(), uri);
            fileName = new File(path).getName();
            L.d(TAG, path);
        } catch (Exception e) {
            L.d(TAG, e);
        }
        imageFile = XIO.combine(imageTempDir, fileName == null ? UUID.randomUUID().toString() : fileName);

        // Reading through the content resolver is tried first; on failure imageFile is set to null
        // to start the fallback.
        try {
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                XFile.write(is, imageFile);
            }
        } catch (Exception e) {
            L.d(TAG, e);
            imageFile = null;
        }

        if (imageFile == null) {
            // fallback: copy from the resolved path
            try {
                // The fallback refuses an unknown path or one inside the app's data folder, the
                // same rule as the file-scheme check above.
                if (path == null || isInAppDataDir(new File(path))) {
                    throw new Exception(uri.getPath());
                }
                fileName = fileName == null ? UUID.randomUUID().toString() : fileName;
                imageFile = XIO.combine(imageTempDir, fileName);
                XFile.copy(new File(path), imageFile, true);
            } catch (Exception e) {
                // The original failure is attached as the cause of the error shown to the user.
                throw new Exception(getActivity().getString(R.string.error_handle_send_image) + "\n" + "\n" + uri.getPath(), e);
            }
        }

        return imageFile;
    }

    /**
     * Canonical paths resolve links and "..", so a path that only looks outside is still caught.
     * The separator in the prefix test keeps a sibling such as /x/app2 from matching /x/app.
     */
    private boolean isInAppDataDir(File file) throws Exception {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
    }

    EncryptionMode getEncryptionMode_forImage(Uri uri) {
        L.d(TAG, "getEncryptionMode_forImage: ");

        // "share_images_d" marks decrypted files, "share_images_e" encrypted ones

        EncryptionMode result = EncryptionMode.ASK;
        // Only URIs containing "ru.dalvilix." are checked for the share markers. Any other URI, or one
        // with neither marker, gives ASK.
        if (uri.toString().contains("ru.dalvilix.")) {
            // The decrypted marker is checked first, so a URI with both markers gives
            // NOT_ENCRYPTED.
            if (uri.toString().contains("share_images_d")) {
                result = EncryptionMode.NOT_ENCRYPTED;
            } else if (uri.toString().contains("share_images_e")) {
                result = EncryptionMode.ENCRYPTED;
            }
        }

        L.d(TAG, "getEncryptionMode_forImage: " + result.toString());

        return result;
    }

    void handleSendImage(Intent intent) throws Exception {
        L.d(TAG, "handleSendImage");


        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {

            List<File> files = new ArrayList<>();
            File imageFile = getImageFileFromUri(uri);
            files.add(imageFile);

            EncryptionMode mode = getEncryptionMode_forImage(uri);
            // A single shared image is the only share imported with DELETE; the other share paths
            // use NOT_DELETE.
            new DataImportAction2(getActivity(), files, mode, DELETE).performAction();
        }
    }

    void handleSendMultipleImages(Intent intent) throws Exception {
        L.d(TAG, "handleSendMultipleImages");

        // One failed copy throws and stops the whole batch before any import, and every image gets
        // ASK whatever its URI holds.
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            List<File> files = new ArrayList<>();
            for (Uri uri : imageUris) {
                File imageFile = getImageFileFromUri(uri);
                files.add(imageFile);
            }

            new DataImportAction2(getActivity(), files, EncryptionMode.ASK, NOT_DELETE).performAction();
        }
    }

    void handleSendVideo(Intent intent) throws Exception {
        L.d(TAG, "handleSendVideo");


        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            List<File> files = new ArrayList<>();
            // A video goes through the same copy path as images; only its name here says image.
            File imageFile = getImageFileFromUri(uri);
            files.add(imageFile);

            EncryptionMode encryptionMode = getEncryptionMode_forImage(uri);
            DataImportAction2 action = new DataImportAction2(getActivity(), files, encryptionMode, NOT_DELETE);
            action.performAction();
        }
    }

    public void exitProgram() {
        L.d(TAG, "exitProgram");
        finish();
    }

    @Override
    protected void onStart() {
        L.d(TAG, "onStart");
        try {
            super.onStart();

            // Runs on every start, so re-encryption left unfinished before is taken up again.
            DFileReencryptAllUtil.reRunReencryptAllNotEncrypted(getActivity());

            // The rating prompt logic is skipped in isVen builds; any error in onStart is logged,
            // not thrown.
            if (!XBuildConfig.isVen()) {
                appRater.onAppLaunched();
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        L.d(TAG, "onActivityResult");
        try {
            // The camera chosen by the camera_mode preference reads the result; null bytes mean no
            // picture, and nothing is saved.
            CameraFactory.getCamera(this, prefs.get_camera_mode()).onActivityResult(requestCode, resultCode, (bytesTaked) -> {
                if (bytesTaked != null) {
                    try {
                        // The picture goes into the folder getCurDir gives, under a unique .jpg
                        // name; the database entry and bytes are then written through dfu.
                        File imageDir = dfu.getFile(getCurDir());
                        String imageFileName = XFile.getUniqueName("", "jpg");
                        File imageFile = XIO.combine(imageDir, imageFileName);

                        L.d(TAG, "imageFile: " + imageFile.getAbsolutePath());

                        DFile entry = dfu.createFile(getCurDir().getFileId(), imageFile.getName());
                        dfu.setFileBytes(entry, bytesTaked);
                        String path = dfu.getRelativePath(getCurDir());
                        String message = getString(R.string.picture_saved_to, path);
                        // The gallery is refreshed only when it is the fragment shown and added.
                        IOFragment f = getFragmentIO();

                        if (f != null) {
                            f.update();
                        }

                        DlgOk.show(this, message, (i) -> {
                        });
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }

                }
            });
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    public void launchIO() throws Exception {
        IOFragment f = IOFragment.newInstance();
        // commitAllowingStateLoss lets this run after state was saved, for example from the
        // permission callback, without an IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.at_fl_act, f).commitAllowingStateLoss();
    }

    public void launchIO(String star) throws Exception {
        IOFragment f = IOFragment.newInstance();
        // argStar is set before the transaction, so the new fragment has it when it starts.
        f.argStar = star;
        getSupportFragmentManager().beginTransaction().replace(R.id.at_fl_act, f).commitAllowingStateLoss();
    }

    public void launchBimap2Video(List<Long> argIds) throws Exception {
        Bitmap2VideoFragment fragment = Bitmap2VideoFragment.newInstance();
        // The ids are passed by setting the field directly, not through fragment arguments.
        fragment.argIds = argIds;
        getSupportFragmentManager().beginTransaction().replace(R.id.at_fl_act, fragment).commitAllowingStateLoss();
    }

    public void launchImportPlainImage() throws Exception {
        launchFragment(ImportPlainFragment.newInstance(ImageLoader.FileType.IMAGE));
    }

    public void launchImportPlainVideo() throws Exception {
        launchFragment(ImportPlainFragment.newInstance(ImageLoader.FileType.VIDEO));
    }

    public void launchSlides(String star) throws Exception {
        l(star);
        launchFragment(SlidesFragment.newInstance(0, star));
    }

    public void launchMediaPager(int position, String star) throws Exception {
        MediaPagerFragment f = new MediaPagerFragment();
        f.argPosition = position;
        f.argStar = star;
        launchFragment(f);
    }

    public void launchMediaPagerForVideoTrim(int position) throws Exception {
        MediaPagerFragment f = new MediaPagerFragment();
        f.argPosition = position;
        // "-1" is the star value this path passes; the VIDEO_TRIM flag is written with commit(),
        // which writes at once, before the fragment transaction is made.
        f.argStar = "-1";
        PreferenceManager.getDefaultSharedPreferences(_activity()).edit().putBoolean("VIDEO_TRIM", true).commit();
        launchFragment(f);
    }

    public void launchFragment(Fragment fragmentNew) {
        // Uses plain commit(), which throws if called after the activity saved its state, unlike
        // the launchIO and launchBimap2Video variants.
        getSupportFragmentManager().beginTransaction().replace(R.id.at_fl_act, fragmentNew).commit();
    }

    public void launchUpdates(int fileType) {
        launchFragment(UpdatesFragment.newInstance(fileType));
    }

    public void launchAdAboutApp() {
        launchFragment(AdAboutAppFragment.newInstance(null, null));
    }

    public void launchSettings() throws Exception {
        launchFragment(SettingsFragment.newInstance());
    }

    public void launchCrop(String fileId) {
        launchFragment(CropFragment.newInstance(fileId));
    }

    public void launchPaint(String fileId) {
        launchFragment(PaintFragment.newInstance(fileId));
    }

    /**
     * Returns null unless the container holds an IOFragment that is added, so callers must check
     * for null.
     */
    public IOFragment getFragmentIO() {

        Fragment fragment = getFragment();

        if (fragment instanceof IOFragment) {
            if (fragment.isAdded()) {
                return (IOFragment) fragment;
            }
        }

        return null;
    }

    /**
     * Every launch method replaces the fragment in at_fl_act, so this is always the screen shown.
     */
    private Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.at_fl_act);
    }

    @Override
    public Activity _activity() {
        return getActivity();
    }

    @Override
    protected void beforeStart() throws Exception {
    }

    public TotalActivity getActivity() {
        return this;
    }

}
