/*
 * Builds the settings screen by binding each row of the settings layout to its current value and a
 * click handler. init() calls one init method per row through try_. Most rows read a value from
 * AppPrefs, SavePass or ThemeUtil and show it. Clicking a row opens a dialog, and a confirmed
 * choice writes the value back and refreshes the row, often by calling the same init method again.
 * Home folder statistics are computed off the UI thread with RxJava. That subscription is kept in
 * disposable, which is disposed before a new run starts and again in destroy().
 */
package ru.dalvilix.safephotolite.fragment.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.vs.dialog.Dlg;
import com.vs.lock.SavePass;
import com.vs.promocode.AES256;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import ru.dalvilix.safephotolite.App;
import ru.dalvilix.safephotolite.AppPrefs;
import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.XBuildConfig;
import ru.dalvilix.safephotolite.XFirebase;
import ru.dalvilix.safephotolite.backup._BackupDlgs;
import ru.dalvilix.safephotolite.backup._RestoreDlgs;
import ru.dalvilix.safephotolite.base.OCL_count;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.base._IRes;
import ru.dalvilix.safephotolite.fragment.gallery_io.DlgProgress;
import ru.dalvilix.safephotolite.pass.ChangePasswordTask;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.dialog.DlgListRadio;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.dialog.DlgToast;
import com.vs.dialog.DlgYesNo;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;
import ru.dalvilix.safephotolite.util.listeners.OCL;
import ru.dalvilix.safephotolite.util.listeners.OCL2;
import ru.dalvilix.safephotolite.util.log.ILoggable;
import ru.dalvilix.safephotolite.util.share.XShare;
import com.vs.dialog.util.WebLink;

/**
 * The fragment is its own error sink (_IError returns this), so the e(...) calls throughout report
 * failures through the base class helpers. _view and _activity expose the inflated view and the
 * host activity through the _IRes interface.
 */
public class SettingsFragment extends BaseAutoBundleFragment<SettingsFragment.SettingsFragment_Callback> implements _IError, ILoggable, _IRes {
    /**
     * Subscription of the running home-folder statistics job. It is replaced on each run of
     * initHomeFolderStructure and disposed in destroy(), so a late result is not delivered after
     * teardown.
     */
    Disposable disposable;
    /**
     * Created on the first initHomeFolderStructure call and reused afterwards. It is shown before
     * the work starts and cancelled in both the success branch and the error branch.
     */
    DlgProgress progress;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Has no members. It only serves as the callback type parameter of BaseAutoBundleFragment.
     */
    interface SettingsFragment_Callback {

    }

    @Override
    protected int layout() {
        return R.layout.fragment_settings;
    }

    @Override
    public View _view() {
        return mView;
    }

    @Override
    public Activity _activity() {
        return getActivity();
    }

    @Override
    public _IError _IError() {
        return this;
    }

    /**
     * The stored camera mode is used as an index into modes, so 0 shows the external label and 1
     * the internal one. Any other stored value would throw ArrayIndexOutOfBoundsException here.
     */
    private void initCameraMode() {
        Activity ac1 = getActivity();
        if (ac1 == null) return;
        AppPrefs prefs = new AppPrefs(ac1);
        String[] modes = new String[]{ac1.getString(R.string.camera_mode_external), ac1.getString(R.string.camera_mode_internal)};
        int currentMode = prefs.get_camera_mode();
        v_tv(R.id.cameraMode).setText(ac1.getString(R.string.camera_mode_description, modes[currentMode]));
        click(R.id.cameraModeContainer, () -> {
            // The labels and the current mode are read again at click time, so the dialog
            // preselects the value saved by an earlier click rather than the one captured when the
            // row was set up.
            String[] modes2 = new String[]{ac1.getString(R.string.camera_mode_external), ac1.getString(R.string.camera_mode_internal)};
            int currentMode2 = prefs.get_camera_mode();
            new DlgListRadio().show(ac1, ac1.getString(R.string.camera_mode), modes2, currentMode2, (isOk, which) -> {
                if (isOk) {
                    // which is the position of the chosen item, stored as the mode as is. The row
                    // label is updated in place without re-running this method.
                    prefs.set_camera_mode(which);
                    v_tv(R.id.cameraMode).setText(ac1.getString(R.string.camera_mode_description, modes2[which]));
                }
            });
        });
    }

    /**
     * Both dialog answers re-run this method. That refreshes the label and attaches a new listener
     * to the row, replacing the old one.
     */
    private void initHideFromRecent() throws Exception {
        Activity a = getActivity();
        if (a == null)
            return;
        AQuery aq = new AQuery(mView);
        AppPrefs prefs = new AppPrefs(a);
        boolean hideFromRecent = prefs.hide_from_recent();
        String onOff = getString(hideFromRecent ? R.string.off : R.string.on);
        aq.id(R.id.hide_from_recent).text(onOff);
        // click may throw Throwable. The listener is built with this::e as its error handler.
        aq.id(R.id.hide_from_recentContainer).clicked(new OCL2(this::e) {
            @Override
            public void click(View view) throws Throwable {
                // Confirming stores false and cancelling stores true. Either way the change is
                // applied to the running task at once through hideFromRecent and then shown in the
                // label by re-running init.
                new DlgYesNo(a).cancelable(true).message(getString(R.string.hide_from_recent) + "?")
                        .ok(() -> {
                            prefs.hide_from_recent(false);
                            hideFromRecent(false, a);
                            initHideFromRecent();
                        }).no(() -> {
                            prefs.hide_from_recent(true);
                            hideFromRecent(true, a);
                            initHideFromRecent();
                        }).show();
            }
        });
    }

    /**
     * Only the first AppTask returned by ActivityManager is changed. If the manager is null or
     * there are no tasks, nothing is applied to the system and only the stored preference changes.
     */
    private void hideFromRecent(boolean hide, Activity a) {
        ActivityManager manager = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.AppTask> tasks = manager.getAppTasks();
            if (tasks != null && tasks.size() > 0) {
                tasks.get(0).setExcludeFromRecents(hide);
            }
        }
    }

    /**
     * Same pattern as initHideFromRecent. The window flag is changed on the host activity at once,
     * the preference is stored, and the row is rebuilt to show the new state.
     */
    private void initAllowScreenshots() throws Exception {
        Activity ac1 = getActivity();
        if (ac1 == null) return;
        AQuery aq = new AQuery(mView);
        AppPrefs prefs = new AppPrefs(ac1);
        boolean allow = prefs.get_allow_screenshots();
        String onOff = getString(allow ? R.string.on : R.string.off);
        aq.id(R.id.allowScreenshots).text(onOff);
        aq.id(R.id.allowScreenshotsContainer).clicked(new OCL() {
            @Override
            public void onC(View view) {
                try {
                    new DlgYesNo(ac1).cancelable(true).message(getString(R.string.allow_screenshot) + "?")
                            .ok(() -> {
                                // Clearing FLAG_SECURE lets the system capture this window in
                                // screenshots and task previews. Adding it, in the other branch,
                                // blocks both.
                                ac1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                prefs.set_allow_screenshots(true);
                                initAllowScreenshots();
                            }).no(() -> {
                                ac1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                prefs.set_allow_screenshots(false);
                                initAllowScreenshots();
                            }).show();
                } catch (Exception e) {
                    e(e);
                }
            }
        });
    }

    /**
     * Shows a progress dialog, then counts files and sums the size of the app files directory on
     * an I/O thread. The text built from them is written into the homeFolder row on the main
     * thread.
     */
    void initHomeFolderStructure() throws Exception {
        Activity ac1 = getActivity();
        if (ac1 == null)
            return;

        AQuery aq = new AQuery(mView);

        if (progress == null) {
            progress = new DlgProgress(ac1, null, null);
        }
        progress.show();

        // The dialog is shown first and the work starts a second later, on an I/O thread; the
        // result comes back on the UI thread.
        new Handler().postDelayed(() -> {
            // A previous run that is still working is disposed first, so two results cannot both
            // arrive and overwrite the same text view.
            if (disposable != null && !disposable.isDisposed())
                disposable.dispose();
            disposable = Single.fromCallable(() -> {
                // "?" is kept for any figure whose calculation throws. The error is posted to the
                // UI thread for reporting, and the Single still succeeds with the partial text.
                String filesCount = "?", filesSize = "?";
                try {
                    filesCount = String.valueOf(XDir.countFilesInEntry(FileUtil.getExternalAppFilesDir(ac1)));
                } catch (Exception e) {
                    ac1.runOnUiThread(() -> e(e));
                }
                try {
                    filesSize = XIO.getMemorySize_Entry_Formated(FileUtil.getExternalAppFilesDir(ac1));
                } catch (Exception e) {
                    ac1.runOnUiThread(() -> e(e));
                }
                // Example: if counting throws but the size comes back as "1.2 MB", the description
                // shows the home path, "?" and "1.2 MB". Only an exception thrown here reaches the
                // error branch below.
                return ac1.getString(R.string.home_folder_structure_description_2, FileUtil.getExternalAppFilesDir(ac1).getAbsolutePath(), filesCount, filesSize);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                progress.cancel();
                aq.id(R.id.homeFolder).text(result);
            }, e -> {
                progress.cancel();
                e(e);
            });
        }, 1_000);
    }

    /**
     * Shows the current home directory under the description text and opens the storage picker on
     * click.
     */
    void initHomeFolderLocationChange() throws Exception {
        Activity ac1 = getActivity();
        if (ac1 == null)
            return;

        AQuery aq = new AQuery(mView);
        File home = FileUtil.getExternalAppFilesDir(ac1);

        aq.id(R.id.homeFolderLocationChange).text(ac1.getString(R.string.home_folder_location_change_description) + "\n" + home.getAbsolutePath());

        aq.id(R.id.homeFolderLocationChangeContainer).clicked(new OCL2(this::e) {
            @Override
            public void click(View view) throws Throwable {
                changeHomeFolderLocation();
            }
        });
    }

    /**
     * Lists the writable storage roots, each with "files" appended, and preselects the entry whose
     * path matches the current home, ignoring case. If none matches, the first entry stays
     * selected.
     */
    private void changeHomeFolderLocation() throws Exception {
        Activity ac1 = getActivity();
        if (ac1 == null)
            return;

        AppPrefs prefs = new AppPrefs(ac1);
        File home = FileUtil.getExternalAppFilesDir(ac1);
        List<File> filesList = XIO.getExternalStorageList_WritableOnly(ac1);
        int index = 0;
        for (int a = 0; a < filesList.size(); a++) {
            filesList.set(a, XDir.combine(filesList.get(a), "files"));
            if (home.getAbsolutePath().equalsIgnoreCase(filesList.get(a).getAbsolutePath())) {
                index = a;
            }
        }
        int indexOriginal = index;

        // Example: roots [A, B] with home B/files preselect index 1. Picking index 0 while the
        // home directory is empty stores A, the parent of A/files, as the storage path.
        // Cancelling, or picking the current entry, changes nothing.
        new DlgListRadio().show(ac1, ac1.getString(R.string.home_folder), XIO.filesListToStringsArray(filesList), index, (isOk, index1) -> {
            if (!isOk || index1 == indexOriginal)
                return;
            String[] filesNames = home.list();
            // A null listing, which File.list returns for a non-directory or an I/O error, takes
            // the else branch as a non-empty directory does. The user is then told to move the
            // files first and nothing is saved.
            if (filesNames != null && filesNames.length == 0) {
                String path = filesList.get(index1).getParent();
                prefs.set_storage_path(path);
                DlgToast.showShort(ac1, getString(R.string.action_success));
                // Re-running init reads the home directory again, so the row shows the new path.
                initHomeFolderLocationChange();
            } else {
                new DlgOkW(ac1).cancelable(true).message(getString(R.string.move_files_to_new_home_folder_first, home.getAbsolutePath(), filesList.get(index1).getAbsolutePath())).show();
            }
        });
    }

    /**
     * The stored size index selects from a three-entry array (small, normal, big). An index
     * outside 0..2 would throw here.
     */
    void initFontSize() {
        Activity a = getActivity();
        if (a == null)
            return;
        AQuery aq = new AQuery(mView);
        String[] sizes = new String[]{a.getString(R.string.small), a.getString(R.string.norm), a.getString(R.string.big)};

        int index = ThemeUtil.text_getTextSizeIndex(getActivity());
        String s = sizes[index];
        aq.id(R.id.fontSize).text(s);
        aq.id(R.id.fontSizeContainer).clicked(new OCL() {
            @Override
            public void onC(View view) {
                try {
                    changeIOFontSize();
                } catch (Exception e) {
                    e(e);
                }
            }
        });
    }

    /**
     * The dialog gets an empty title and takes its item names from ThemeUtil rather than the local
     * array used in initFontSize. After a save, initFontSize rebuilds the row label.
     */
    private void changeIOFontSize() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        String[] sizes = ThemeUtil.text_getTextSizeNames(getActivity());
        new DlgListRadio().show(activity, "",
                sizes, ThemeUtil.text_getTextSizeIndex(getActivity()), (isOk, which) -> {
                    if (!isOk) return;
                    try {
                        ThemeUtil.text_saveTextSizeIndex(getActivity(), which);
                        initFontSize();
                    } catch (Exception e) {
                        e(e);
                    }
                });
    }

    /**
     * The row shows the current lock interval in seconds followed by the lock description text.
     */
    private void initLockIntervalSec() {
        Activity ac1 = getActivity();
        if (ac1 == null)
            return;
        AQuery aq = new AQuery(mView);

        String s = SavePass.get_lock_interval(ac1) + " " + ac1.getString(R.string.seconds) + ". " + ac1.getString(R.string.pass_lock_description);
        aq.id(R.id.lockIntervalSec).text(s);
        aq.id(R.id.lockIntervalSecContainer).clicked(new OCL() {
            @Override
            public void onC(View view) {
                try {
                    changeLockInterval();
                } catch (Exception e) {
                    e(e);
                }
            }
        });
    }

    /**
     * The current interval is turned into a string and looked up in the list of allowed intervals,
     * and the position found preselects the radio dialog.
     */
    private void changeLockInterval() {
        TotalActivity ac1 = ((TotalActivity) getActivity());
        if (ac1 == null)
            return;
        AQuery aq = new AQuery(mView);

        String[] sizes = SavePass.get_lock_intervals();
        int index = CollectionsUtil.findPosOf(String.valueOf(
                SavePass.get_lock_interval(ac1)), sizes);

        new DlgListRadio().show(ac1, ac1.getString(R.string.interval_sec),
                sizes, index, (isOk, which) -> {
                    if (!isOk) return;
                    try {
                        // The chosen entry is parsed back to an int before it is saved. A
                        // non-numeric entry throws NumberFormatException, which the catch below
                        // reports.
                        int interval = Integer.parseInt(sizes[which]);
                        SavePass.set_lock_interval(getActivity(), interval);
                        String s = sizes[which] + " " + ac1.getString(R.string.seconds) + ". " + ac1.getString(R.string.pass_lock_description);
                        // The label is rewritten directly instead of by re-running
                        // initLockIntervalSec, so the existing click listener stays in place.
                        aq.id(R.id.lockIntervalSec).text(s);
                    } catch (Exception e) {
                        e(e);
                    }
                });
    }

    /**
     * Shows the password description. A click runs ChangePasswordTask for the host activity, and
     * any exception thrown while starting it is reported through e.
     */
    void initChangePassword() {
        Activity ac = getActivity();
        if (ac == null) return;

        AQuery aq = new AQuery(mView);

        String s = ac.getString(R.string.pass_description);
        aq.id(R.id.changePassword).text(s);
        aq.id(R.id.changePasswordContainer).clicked(new OCL() {
            @Override
            public void onC(View view) {
                try {
                    new ChangePasswordTask(ac, false).performAction();
                } catch (Exception e) {
                    e(e);
                }
            }
        });
    }

    /**
     * Runs the backup flow on click and reports the outcome in a dialog the user cannot cancel.
     */
    void initBackupCreate() throws Exception {
        TotalActivity a = ((TotalActivity) getActivity());
        if (a == null)
            return;
        AQuery aq = new AQuery(mView);
        aq.id(R.id.backupCreate).text(R.string.backup_create_description_remind);

        // The success text is built once, when the row is set up. If the home folder location
        // later changes without this method running again, the message still names the old path.
        String successMessage = getString(R.string.backup_created, FileUtil.getExternalAppFilesDir(a).getAbsolutePath());
        //noinspection Convert2MethodRef
        aq.id(R.id.backupCreateContainer).clicked(new OCL2(this::e) {
            @Override
            public void click(View view) throws Throwable {
                _BackupDlgs.backup(a,
                        isSuccess -> {
                            new DlgOkW(a).cancelable(false).title(R.string.success).message(successMessage).show();
                        },
                        fail -> {
                            new DlgOkW(a).cancelable(false).title(R.string.backup_create).message("2131886466\n\n" + fail.getMessage()).show();
                        }
                );
            }
        });
    }

    /**
     * Runs the restore flow on click. The success callback receives a flag telling whether the
     * backup's password differed.
     */
    void initBackupRestore() throws Exception {
        TotalActivity a = ((TotalActivity) getActivity());
        if (a == null)
            return;
        AQuery aq = new AQuery(mView);
        aq.id(R.id.backupRestoreContainer).clicked(new OCL2(this::e) {
            @Override
            public void click(View view) throws Exception {
                _RestoreDlgs.restore(a,
                        isWrongPassword -> {
                            new DlgOkW(a).title(R.string.success).message(R.string.backup_restored).ok(() -> {
                                if (isWrongPassword) {
                                    Dlg.ok(a).message(R.string.backup_pass_warn_mismatch).ok(() -> {
                                    }).show();
                                }
                            }).show();
                        },
                        fail -> {
                            // The failure text ends with fail.toString(), which gives the
                            // exception class as well as its message.
                            new DlgOkW(a).title(R.string.fail).message(a.getString(R.string.backup_restore_failed) + "\n\n" + a.getString(R.string.may_be_password_is_wrong) + "\n\n" + fail.toString()).show();
                        }
                );
            }
        });
    }

    /**
     * Each of the following link and action rows is wired through ifActivityOk, so nothing is
     * bound when the fragment is detached.
     */
    void initSite() {
        ifActivityOk(ac -> click(R.id.siteContainer, () -> {
            WebLink.goToLink(ac, XFirebase.site_url());
        }));
    }

    void initPrivacyPolicy() {
        ifActivityOk(ac -> click(R.id.privacyPolicyContainer, () -> {
            WebLink.goToLink(ac, XFirebase.privacy_policy_url());
        }));
    }

    void initAllApps() {
        ifActivityOk(ac -> {
            String s = getString(R.string.developer) + ". " + getString(R.string.developer_all_apps);
            v_tv(R.id.allApps).setText(s);
            // The listener goes on the allApps text view itself, not on allAppsContainer, which
            // init hides in one build configuration.
            click(R.id.allApps, () -> WebLink.goToLink(ac, getString(R.string.help_all_apps_link_market)));
        });
    }

    void initAbout() {
        ifActivityOk(ac -> click(R.id.aboutContainer, ac::launchAdAboutApp));
    }

    void initShare() {
        ifActivityOk(ac -> click(R.id.shareContainer, () -> XShare.share(ac, getString(R.string.share_app_link_body_photo) + " " + getString(R.string.help_safephotolite_link_browser))));
    }

    void initClearCache() {
        // A click clears the thumbnail cache for the host activity.
        ifActivityOk(ac -> click(R.id.clearCacheContainer, () -> ThumbnailCache.clear(ac)));
    }

    /**
     * The current version code is stored as the app version before the updates screen is launched.
     */
    void initUpdates() {
        ifActivityOk(ac -> click(R.id.updatesContainer, () -> {
            new AppPrefs(ac).set_app_version(String.valueOf(App.getAppVersionCode(ac)));
            ac.launchUpdates(1);
        }));
    }

    void initForAdvancedSeparator() {
        Activity ac1 = (Activity) getActivity();
        if (ac1 == null)
            return;

        // ten taps on the separator open the code prompt
        mView.findViewById(R.id.advancedContainer).setOnClickListener(new OCL_count(10, this::e, () -> {
            AES256.askCode(ac1);
        }));
    }

    /**
     * Disposes the pending statistics job so its callback does not touch the dialog or views after
     * the fragment is destroyed.
     */
    @Override
    protected void destroy() throws Exception {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    @Override
    protected void pause() throws Exception {

    }

    @Override
    protected void resume() throws Exception {

    }

    /**
     * Wires the cancel and lock buttons first, then hides rows when XBuildConfig.isVen() is true,
     * then binds every row. Hidden rows still get their handlers, they just cannot be reached.
     */
    @Override
    protected void init() throws Exception {
        TotalActivity ac = ((TotalActivity) getActivity());
        if (ac == null)
            return;

        //noinspection Convert2MethodRef
        click(R.id.cancel, ac::launchIO);
        click(R.id.pass_lock, () -> {
            ac.pinCode.showPinView();
        });

        if (XBuildConfig.isVen()) {
            v(R.id.siteContainer).setVisibility(View.GONE);
            v(R.id.privacyPolicyContainer).setVisibility(View.GONE);
            v(R.id.allAppsContainer).setVisibility(View.GONE);
            v(R.id.aboutContainer).setVisibility(View.GONE);
            v(R.id.shareContainer).setVisibility(View.GONE);
            v(R.id.updatesContainer).setVisibility(View.GONE);
            v(R.id.homeFolderContainer).setVisibility(View.GONE);
            v(R.id.allowScreenshotsContainer).setVisibility(View.GONE);
            v(R.id.allowScreenshotsContainer).setVisibility(View.GONE);
            v(R.id.advancedContainer).setVisibility(View.GONE);
            v(R.id.backupCreateContainer).setVisibility(View.GONE);
            v(R.id.backupRestoreContainer).setVisibility(View.GONE);
        }

        // Each init method runs through try_, so the rows are bound one at a time in the order
        // listed.
        try_(this::initPrivacyPolicy);
        try_(this::initAllApps);
        try_(this::initAbout);
        try_(this::initShare);
        try_(this::initClearCache);
        try_(this::initUpdates);
        try_(this::initAllowScreenshots);
        try_(this::initHomeFolderStructure);
        try_(this::initHomeFolderLocationChange);

        try_(this::initLockIntervalSec);
        try_(this::initChangePassword);

        try_(this::initBackupCreate);
        try_(this::initBackupRestore);

        try_(this::initCameraMode);
        try_(this::initHideFromRecent);

        try_(this::initSite);

        try_(this::initForAdvancedSeparator);
        try_(this::initFontSize);
    }

    /**
     * Runs the consumer only while the fragment has a host activity. That activity is cast to
     * TotalActivity, so any other host type would throw ClassCastException.
     */
    void ifActivityOk(Consumer<TotalActivity> activityConsumer) {
        TotalActivity ac = ((TotalActivity) getActivity());
        if (ac == null)
            return;
        activityConsumer.accept(ac);
    }
}
