/*
 * Typed getters and setters over the private "app_preferences" SharedPreferences file, one key per
 * setting. Each getter returns a fixed default when its key is absent, and each setter writes at
 * once. The first group of setters commits synchronously through the shared mEditor field, and the
 * rest use apply, which writes in the background. The two sort-name getters turn a stored index
 * into an entry of the sort_type string array.
 */
package ru.dalvilix.safephotolite;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    private SharedPreferences appPrefs;
    /**
     * Reassigned by every commit-style setter; it holds no state between calls.
     */
    private SharedPreferences.Editor mEditor;

    public AppPrefs(Context context) {
        appPrefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public String get_app_version() {
        return appPrefs.getString("app_version", "0");
    }

    public void set_app_version(String value) {
        mEditor = appPrefs.edit();
        mEditor.putString("app_version", value);
        // commit writes synchronously, so the value is on disk when the setter returns.
        mEditor.commit();
    }

    public int get_sort_type_file_index() {
        return appPrefs.getInt("sort_type_file_index", 0);
    }

    public void set_sort_type_file_index(int value) {
        mEditor = appPrefs.edit();
        mEditor.putInt("sort_type_file_index", value);
        mEditor.commit();
    }

    public String get_sort_type_file_current_name(Context context) {
        String[] names = get_sort_types(context);
        // The stored index must lie within the sort_type array: index 0 returns the first entry,
        // and an index past the end throws ArrayIndexOutOfBoundsException.
        return names[get_sort_type_file_index()];
    }

    public String[] get_sort_types(Context context) {
        return context.getResources().getStringArray(R.array.sort_type);
    }

    public int get_sort_type_dfile_index() {
        return appPrefs.getInt("sort_type_dfile_index", 0);
    }

    public void set_sort_type_dfile_index(int value) {
        mEditor = appPrefs.edit();
        mEditor.putInt("sort_type_dfile_index", value);
        mEditor.commit();
    }

    public String get_sort_type_dfile_current_name(Context context) {
        // Uses the same sort_type array as the file variant, so both indices index one list of
        // names.
        String[] names = context.getResources().getStringArray(R.array.sort_type);
        return names[get_sort_type_dfile_index()];
    }

    public int get_self_destruct_n_guess_before_warn() {
        // The stored key is self_destruct_list_n_guess_before_warn, which differs from the method
        // name; the default is 3.
        return appPrefs.getInt("self_destruct_list_n_guess_before_warn", 3);
    }

    public void set_self_destruct_n_guess_before_warn(int value) {
        mEditor = appPrefs.edit();
        mEditor.putInt("self_destruct_list_n_guess_before_warn", value);
        mEditor.commit();
    }

    public int get_self_destruct_max_guess() {
        return appPrefs.getInt("self_destruct_max_guess", 100);
    }

    public void set_self_destruct_max_guess(int value) {
        mEditor = appPrefs.edit();
        mEditor.putInt("self_destruct_max_guess", value);
        mEditor.commit();
    }

    public boolean get_self_destruct_warn_show() {
        return appPrefs.getBoolean("self_destruct_warn_show", true);
    }

    public void set_self_destruct_warn_show(boolean value) {
        mEditor = appPrefs.edit();
        mEditor.putBoolean("self_destruct_warn_show", value);
        mEditor.commit();
    }

    public boolean get_self_destruct_enable() {
        return appPrefs.getBoolean("self_destruct_enable", false);
    }

    public void set_self_destruct_enable(boolean value) {
        // From here on setters use apply: the in-memory value changes at once and the disk write
        // happens later.
        appPrefs.edit().putBoolean("self_destruct_enable", value).apply();
    }

    public int get_self_destruct_cur_guess() {
        return appPrefs.getInt("self_destruct_cur_guess", 0);
    }

    public void set_self_destruct_cur_guess(int value) {
        appPrefs.edit().putInt("self_destruct_cur_guess", value).apply();
    }

    public int get_io_font_size() {
        return appPrefs.getInt("io_font_size", 1);
    }

    public void set_io_font_size(int value) {
        appPrefs.edit().putInt("io_font_size", value).apply();
    }

    public long get_internal_memory_limit_mbytes() {
        // Stored under the key internal_memory_limit_bytes with default 50; the key must stay
        // unchanged to keep existing values.
        return appPrefs.getLong("internal_memory_limit_bytes", 50);
    }

    public void set_internal_memory_limit_mbytes(long value) {
        appPrefs.edit().putLong("internal_memory_limit_bytes", value).apply();
    }

    public boolean get_menu_location_top() {
        return appPrefs.getBoolean("menu_location_top", true);
    }

    public void set_menu_location_top(boolean value) {
        appPrefs.edit().putBoolean("menu_location_top", value).apply();
    }

    public String get_import_last_dir() {
        // Null when no import directory has been recorded, so callers must handle a missing value.
        return appPrefs.getString("import_last_dir", null);
    }

    public void set_import_last_dir(String value) {
        appPrefs.edit().putString("import_last_dir", value).apply();
    }

    public String get_pass_change__old_pass() throws Exception {
        return appPrefs.getString("pass_change__old_pass", "");
    }

    public void set_pass_change__old_pass(String value) {
        appPrefs.edit().putString("pass_change__old_pass", value).apply();
    }

    public String get_pass_change__errors() {
        return appPrefs.getString("pass_change__errors", "");
    }

    public void set_pass_change__errors(String value) {
        appPrefs.edit().putString("pass_change__errors", value).apply();
    }

    public String get_storage_path() {
        // Null when unset; FileUtil.getExternalAppDir fills it with the first writable storage on
        // first use.
        return appPrefs.getString("storage_path", null);
    }

    public void set_storage_path(String value) {
        appPrefs.edit().putString("storage_path", value).apply();
    }

    public int get_ad_switch() {
        return appPrefs.getInt("ad_switch", 1);
    }

    public void set_ad_switch(int value) {
        appPrefs.edit().putInt("ad_switch", value).apply();
    }

    public int get_camera_mode() {
        return appPrefs.getInt("camera_mode", 0);
    }

    public void set_camera_mode(int value) {
        appPrefs.edit().putInt("camera_mode", value).apply();
    }

    public boolean get_allow_screenshots() {
        return appPrefs.getBoolean("allow_screenshots", false);
    }

    public void set_allow_screenshots(boolean value) {
        appPrefs.edit().putBoolean("allow_screenshots", value).apply();
    }

    public boolean hide_from_recent() {
        // Getter and setter share one name and differ by parameter; with no stored value the
        // default comes from XBuildConfig.isVen().
        return appPrefs.getBoolean("hide_from_recent", XBuildConfig.isVen());
    }

    public void hide_from_recent(boolean value) {
        appPrefs.edit().putBoolean("hide_from_recent", value).apply();
    }

    public int slides_period() {
        // Same overloaded getter and setter pattern, with default 5000 when unset.
        return appPrefs.getInt("slides_period", 5000);
    }

    public void slides_period(int value){
        appPrefs.edit().putInt("slides_period", value).apply();
    }
}
