/*
 * Mutable record for one product: its SKU, whether it is owned, and the messages for when it is
 * bought and when it is offered.
 */
package com.vs.zbilling;

public class XPurchase {
    public String SKU;
    public boolean purchased = false;
    public String onPurchasedMessage;
    public String onAskToPurchaseMessage;

    public XPurchase(String SKU, String onPurchasedMessage, String onAskToPurchaseMessage) {
        this.SKU = SKU;
        this.onPurchasedMessage = onPurchasedMessage;
        this.onAskToPurchaseMessage = onAskToPurchaseMessage;
    }
}
