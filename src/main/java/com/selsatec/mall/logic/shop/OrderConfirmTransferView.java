/*
 * Shows the chosen payment recipient's name and amount on the order-confirmation screen and
 * reports the amount to a subclass through onAmountChanged. The constructor binds three TextViews
 * from the activity. Nothing is filled in until setRecipient passes a non-null recipient, which
 * updates the views and then calls onAmountChanged. hasRecipient lets callers check that a
 * recipient with a usable account id is set.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.widget.TextView;

import com.selsatec.chat.R;

import display.DeviceImageResolver;

/**
 * 购买确认 - 购买信息
 */
public abstract class OrderConfirmTransferView {
    private Activity activity;

    public OrderConfirmTransferView(Activity activity) {
        this.activity = activity;

        initViews();
        initEvents();
    }

    /**
     * 金额变化
     *
     * @param amount
     */
    protected abstract void onAmountChanged(double amount);

    /**
     * 收款人
     */
    static class TransferRecipient {
        /**
         * Value holder: the fields are set only in the constructor and have getters only.
         */
        private String accountId;
        private String name;
        private double amount;

        public TransferRecipient(String accountId, String name, double amount) {
            this.accountId = accountId;
            this.name = name;
            this.amount = amount;
        }

        public double getAmount() {
            return amount;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getName() {
            return name;
        }
    }

    private TransferRecipient recipient = null;

    public TransferRecipient getRecipient() {
        return recipient;
    }

    /**
     * Null, empty and whitespace-only strings such as "  " all count as empty.
     */
    private boolean isNonEmpty(String str) {
        if (str != null && str.trim().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 是否选择了收款人
     */
    public boolean hasRecipient() {
        // Needs both a recipient and a non-blank account id, so a recipient whose account id is "
        // " still yields false.
        if (this.recipient != null) {
            if (isNonEmpty(this.recipient.getAccountId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置收款人
     * @param recipient
     */
    public void setRecipient(TransferRecipient recipient) {
        this.recipient = recipient;
        updateView();
    }

    private TextView nameView = null;
    private TextView fareCurrencyView = null;
    private TextView fareAmountView = null;

    private void initViews() {
        nameView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_transfer_nameView);
        fareCurrencyView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_transfer_fareAmountCurrencyView);
        fareAmountView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_transfer_fareAmountView);
    }

    private void initEvents() {
    }

    private void updateView() {
        // A null recipient leaves the previous text on screen and skips onAmountChanged.
        if (recipient != null) {
            nameView.setText(recipient.getName());
            fareCurrencyView.setText(DeviceImageResolver.CURRENCY);
            // String.valueOf prints the double as is, so an amount of 10 shows as "10.0".
            fareAmountView.setText(String.valueOf(recipient.getAmount()));

            onAmountChanged(recipient.getAmount());
        }
    }
}
