/*
 * Persists the current shop id and its description in two string preferences. getShop falls back
 * to "default" when no id is stored, so hasShop is the way to tell whether one was really set.
 */
package com.bravelin.shop.products;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.tools.preferences.PreferenceCustom;

public class TransactionManager {

    private static TransactionManager THIS = null;
    public static TransactionManager instance() {
        if (THIS == null) {
            THIS = new TransactionManager();
        }
        return THIS;
    }

    private static final String ShopUuidDefault = "default";

    private static final String KEY_TRANSACTION_SHOP_UUID = "transaction_session_shop_uuid";
    private PreferenceCustom<String> shopUuid;

    private static final String KEY_TRANSACTION_SHOP_DESC = "transaction_session_shop_desc";
    private PreferenceCustom<String> shopDesc;

    public TransactionManager() {
        Context context = BaseApplication.getAppContext();
        // Both preferences use fixed keys, so every instance reads and writes the same two
        // entries.
        shopUuid = new PreferenceCustom<>(context, KEY_TRANSACTION_SHOP_UUID, String.class);
        shopDesc = new PreferenceCustom<>(context, KEY_TRANSACTION_SHOP_DESC, String.class);
    }

    /**
     * Null or empty ids are ignored and the previous id stays. The stored description is left
     * untouched, so it can belong to an earlier shop.
     */
    public void setShop(String shop) {

        if (TextUtils.isEmpty(shop)) {
            return;
        }

        shopUuid.set(shop);
    }

    /**
     * The description is written only when the id is non-empty, and it is passed through without
     * any check.
     */
    public void setShop(String shop, String shopDesc) {

        if (TextUtils.isEmpty(shop)) {
            return;
        }

        this.shopUuid.set(shop);
        this.shopDesc.set(shopDesc);
    }

    // first call this
    public boolean hasShop() {
        String shop = shopUuid.get();
        return !TextUtils.isEmpty(shop);
    }

    // call getShop to get affected shop uuid
    public String getShop() {

        String shop = shopUuid.get();
        // With nothing stored this returns "default", a value indistinguishable from a real id of
        // that name.
        return TextUtils.isEmpty(shop) ? ShopUuidDefault : shop;
    }

    /**
     * Returns whatever description was last stored, with no fallback like the one getShop uses.
     */
    public String getShopDescription() {
        return this.shopDesc.get();
    }
}
