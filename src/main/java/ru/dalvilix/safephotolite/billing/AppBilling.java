/*
 * Registers one purchasable product with the billing base and owns the daily GIF, video and audio
 * show counters, which share this object's context. The constructor builds the three counters.
 * _addPurchases describes the product. isPROPurchased is the single check the counters call before
 * they count a show or report a limit.
 */
package ru.dalvilix.safephotolite.billing;

import android.content.Context;

import com.vs.promocode.AES256;
import com.vs.promocode.FixRefundFromDevConsole;
import com.vs.zbilling.BaseBilling;
import com.vs.zbilling.XPurchase;

import java.util.List;

import ru.dalvilix.safephotolite.R;

public class AppBilling extends BaseBilling {

	public static final String PURCHASE_ID_PRO = "upgrade_to_pro_150";

	public boolean off;

	public GifShowCounter gifShowCounter;
	public VideoShowCounter videoShowCounter;
	public AudioShowCounter audioShowCounter;

	public AppBilling(Context ctx, Runnable _onPurchasedCallback) {
		super(ctx, _onPurchasedCallback);
		gifShowCounter = new GifShowCounter(ctx);
		videoShowCounter = new VideoShowCounter(ctx);
		audioShowCounter = new AudioShowCounter(ctx);
	}

	@Override
	protected void _addPurchases(Context context, List<XPurchase> purchases) {
		// Pairs the product ID with a success string and the HTML upgrade message built below,
		// which suits DlgOkCancelSkipW.messageHtml.
		purchases.add(new XPurchase(PURCHASE_ID_PRO, context.getString(R.string.success), message__upgrade_to_pro_150__html(context)));
	}

	public boolean isPROPurchased(Context context) {
		// This check takes priority over everything else, so a true result here reports no PRO
		// even if the product was bought or off is set.
		if (FixRefundFromDevConsole.isProOffAlways(context)) {
			return false;
		}
		// Otherwise PRO holds if any one of these is true: the product is purchased,
		// AES256.isBillingOn returns false, or the public off flag is set.
		return isPurchased(PURCHASE_ID_PRO) || !AES256.isBillingOn(context) || off;
	}

	private String message__upgrade_to_pro_150__html(Context context) {
		// The parts are joined with br and b tags and bullet characters, so the string must be
		// rendered as HTML, not shown as plain text.
		return context.getString(R.string.free_limit) + "<br>" //
			+ context.getString(R.string.upgrade_to_pro) //
			+ "<br><br>" + "<b>" + context.getString(R.string.pro_features_title) + "</b>" //
			+ "<br>• " + context.getString(R.string.pro_feature_unlimited) //
			+ "<br>• " + context.getString(R.string.pro_feature_no_ads) //
			+ "<br>• " + context.getString(R.string.pro_feature_next_features);
	}

}
