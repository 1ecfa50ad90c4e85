// Stand-in for Fabric Answers (com.crashlytics.android.answers): the built-in purchase event.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent extends PredefinedEvent<PurchaseEvent> {
    public PurchaseEvent putItemId(String itemId) {
        return putPredefined("itemId", itemId);
    }

    public PurchaseEvent putItemName(String itemName) {
        return putPredefined("itemName", itemName);
    }

    public PurchaseEvent putItemType(String itemType) {
        return putPredefined("itemType", itemType);
    }

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        return putPredefined("itemPrice", itemPrice);
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return putPredefined("currency", currency.getCurrencyCode());
    }

    public PurchaseEvent putSuccess(boolean success) {
        return putPredefined("success", success);
    }
}
