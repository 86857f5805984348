/*
 * Opens the system folder picker from an Activity or a Fragment. When the result arrives with the
 * same request code, it turns that result into a DocumentFile for the chosen tree, with read and
 * write access kept.
 */
package com.vs.io.saf.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

public class SAF_pickDir
{
  public static void start(Activity p_activity, int p_requestCode)
  {
    Intent it_pickDir = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

    p_activity.startActivityForResult(it_pickDir, p_requestCode);
  }

  public static void start(Fragment p_fragment, int p_requestCode)
  {
    Intent it_pickDir = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

    p_fragment.startActivityForResult(it_pickDir, p_requestCode);
  }

  /**
   * for caller activity: @Override onActivityResult
   * calling method: SAF_pickDir.onActivityResult_getPickedDir(context, itData)
   */
  public static DocumentFile onActivityResult_getPickedDir(Context p_context, Intent p_itData)
  {
    // Returns null when the context, the intent or the picked Uri is null, for example when the
    // picker returns no data.
    if (p_context == null || p_itData == null)
      return null;
    Uri uri = p_itData.getData();
    if (uri == null)
      return null;
    DocumentFile dfDir = DocumentFile.fromTreeUri(p_context, uri);

    p_context.grantUriPermission(p_context.getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Taking the persistable grant keeps access to the tree after the app restarts, so the folder
    // can be reopened later from its Uri.
    p_context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

    return dfDir;
  }
}
