// Stand-in for the video trimmer's screen (com.gowtham.library, not served here). It trims
// nothing: the whole video is the trimmed file. A file Uri is handed back as its path; any other
// Uri (a SAF document) is copied into the cache folder TrimmedVideo, which holds only the latest
// copy. Finishes with RESULT_OK and the path, or RESULT_CANCELED when the video cannot be read.
package com.gowtham.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TrimVideoActivity extends Activity {

    private static final String TAG = "TrimVideoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String s = getIntent().getStringExtra(TrimVideo.EXTRA_VIDEO_URI);
        try {
            if (s == null)
                throw new IOException("no video Uri");
            Uri uri = Uri.parse(s);
            String path;
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                path = uri.getPath();
            } else {
                path = copyToCache(uri).getAbsolutePath();
            }
            setResult(RESULT_OK, new Intent().putExtra(TrimVideo.EXTRA_TRIMMED_PATH, path));
        } catch (IOException e) {
            Log.e(TAG, "", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private File copyToCache(Uri uri) throws IOException {
        File dir = new File(getCacheDir(), "TrimmedVideo");
        File[] old = dir.listFiles();
        if (old != null)
            for (File f : old)
                f.delete();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        File out = new File(dir, "trimmed_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null)
                throw new IOException("cannot open " + uri);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0)
                os.write(buf, 0, n);
        }
        return out;
    }
}
