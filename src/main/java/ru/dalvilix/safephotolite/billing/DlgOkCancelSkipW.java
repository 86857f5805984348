/*
 * Wraps AlertDialog.Builder in a fluent builder for a dialog with OK, Cancel and an optional third
 * button. Each button runs an optional callback. The setters return this and only store values or
 * pass them to the builder. show then picks button labels, falling back to platform strings, wires
 * each callback, and creates and displays the dialog. Exceptions from callbacks are caught and
 * logged, never rethrown into the dialog framework.
 */
package ru.dalvilix.safephotolite.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

public class DlgOkCancelSkipW {

	private static final String TAG = DlgOkCancelSkipW.class.getSimpleName();
	private AlertDialog.Builder builder;
	private Context ctx = null;
	private String okBnName;
	private String cancelBnName;
	private String skipBnName;

	public DlgOkCancelSkipW(Context ctx) {
		this.ctx = ctx;
		builder = new AlertDialog.Builder(ctx);
		// Starts non-cancelable, so back press and outside touches do nothing unless
		// cancelable(true) is called before show.
		builder.setCancelable(false);
	}

	/**
	 * A null callback leaves a button that only closes the dialog.
	 */
	private ICallback ok;

	public DlgOkCancelSkipW ok(ICallback a) {
		this.ok = a;
		return this;
	}

	private ICallback no;

	public DlgOkCancelSkipW cancel(ICallback a) {
		this.no = a;
		return this;
	}

	/**
	 * show adds the neutral button only when this callback is set; setting skipBnName alone does
	 * not make the button appear.
	 */
	private ICallback skipBn;

	public DlgOkCancelSkipW skip(ICallback a) {
		this.skipBn = a;
		return this;
	}

	public DlgOkCancelSkipW title(String title) {
		builder.setTitle(title);
		return this;
	}

	public DlgOkCancelSkipW title(int title) {
		builder.setTitle(title);
		return this;
	}

	public DlgOkCancelSkipW message(String msg) {
		builder.setMessage(msg);
		return this;
	}

	public DlgOkCancelSkipW message(int msg) {
		builder.setMessage(msg);
		return this;
	}

	public DlgOkCancelSkipW messageHtml(String msg) {
		builder.setMessage(fromHtml(msg));
		return this;
	}

	public DlgOkCancelSkipW cancelable(boolean b) {
		builder.setCancelable(b);
		return this;
	}

	public DlgOkCancelSkipW okBnName(String title) {
		this.okBnName = title;
		return this;
	}

	public DlgOkCancelSkipW okBnName(int title) {
		// The string is resolved right away through the builder's context, while title(int) and
		// message(int) pass the resource id straight to the builder.
		this.okBnName = builder.getContext().getString(title);
		return this;
	}

	public DlgOkCancelSkipW cancelBnName(String title) {
		this.cancelBnName = title;
		return this;
	}

	public DlgOkCancelSkipW cancelBnName(int title) {
		this.cancelBnName = builder.getContext().getString(title);
		return this;
	}

	public DlgOkCancelSkipW skipBnName(String title) {
		this.skipBnName = title;
		return this;
	}

	public DlgOkCancelSkipW skipBnName(int title) {
		this.skipBnName = builder.getContext().getString(title);
		return this;
	}

	public void show() {

		// A null or empty okBnName falls back to the platform OK label.
		builder
			.setPositiveButton(
				isNullOrEmpty(okBnName) ? ctx.getString(android.R.string.ok) : okBnName, //
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						try {
							if (ok != null) {
								// If exec throws, the explicit dismiss below is skipped and the
								// error is only logged.
								ok.exec();
							}
							dialog.dismiss();

						} catch (Throwable e) {
							Log.e(TAG, "", e);
						}

					}
				});
		builder //
			.setNegativeButton(
				isNullOrEmpty(cancelBnName) ? ctx.getString(android.R.string.cancel) : cancelBnName, //
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {

							if (no != null) {
								no.exec();
							}
							dialog.dismiss();
						} catch (Throwable e) {
							Log.e(TAG, "", e);
						}
					}
				});

		if (skipBn != null) {
			builder //
				.setNeutralButton(
					isNullOrEmpty(skipBnName) ? ctx.getString(android.R.string.no) : skipBnName, //
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {

								if (skipBn != null) {
									skipBn.exec();
								}
								dialog.dismiss();
							} catch (Throwable e) {
								Log.e(TAG, "", e);
							}
						}
					});
		}
		// This listener only fires when the dialog is cancelable, because the constructor turns
		// cancelable off by default.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// cancelling the dialog runs the same callback as the cancel button
				try {

					if (no != null) {
						no.exec();
					}
					dialog.cancel();
				} catch (Throwable e) {
					Log.e(TAG, "", e);
				}
			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();

	}

	private boolean isNullOrEmpty(String s) {
		// An empty string counts as unset, so "" still gets the default label.
		return s == null || s.isEmpty();
	}

	public interface ICallback {
		/**
		 * exec may throw checked exceptions; every listener in show catches Throwable and logs it.
		 */
		public void exec() throws Exception;
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String msg) {
		return Html.fromHtml(msg);
	}

}
