/*
 * Bottom sheet that shows the details of one transfer message: amount with currency, a fixed
 * completed status, an optional note and an optional order number. newInstance puts the four
 * strings into the fragment arguments; onViewCreated reads them back and fills the views. Text
 * labels are looked up through Translator by key.
 */
package com.selsatec.chat.logic.transfer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.selsatec.chat.R;

import app.chat.util.Translator;

/**
 * 转账消息的详情弹窗：金额、币种、备注和转账单号。
 */
public class TransferDetailBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_CURRENCY = "currency";
    private static final String ARG_REMARK = "remark";
    private static final String ARG_TRANSFER_ID = "transfer_id";

    /**
     * Values travel as arguments rather than fields, because Android keeps a fragment's arguments
     * when it recreates the fragment and would lose plain fields.
     */
    public static TransferDetailBottomSheet newInstance(String amount, String currency, String remark, String transferId) {
        TransferDetailBottomSheet sheet = new TransferDetailBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_AMOUNT, amount);
        args.putString(ARG_CURRENCY, currency);
        args.putString(ARG_REMARK, remark);
        args.putString(ARG_TRANSFER_ID, transferId);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, so it is called in onCreate and not
        // later.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.bottom_sheet_transfer_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing arguments Bundle becomes an empty one, so every getString below returns null
        // and the defaults apply.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String amount = args.getString(ARG_AMOUNT);
        String currency = args.getString(ARG_CURRENCY);
        String remark = args.getString(ARG_REMARK);
        String transferId = args.getString(ARG_TRANSFER_ID);

        ((TextView) view.findViewById(R.id.tv_transfer_detail_title)).setText(Translator.translate(getContext(), "chat_transfer_detail_title"));
        // 与聊天列表的文本弹窗一致：缺少金额显示 0，缺少币种显示 USDT
        ((TextView) view.findViewById(R.id.tv_transfer_detail_amount)).setText((amount != null ? amount : "0") + " " + (currency != null ? currency : "USDT"));
        ((TextView) view.findViewById(R.id.tv_transfer_detail_status)).setText(Translator.translate(getContext(), "chat_transfer_completed"));

        TextView remarkView = view.findViewById(R.id.tv_transfer_detail_note);
        // A null remark or one that is only whitespace hides the note row, so "  " hides it; a
        // remark with content is shown untrimmed.
        if (TextUtils.isEmpty(remark == null ? null : remark.trim())) {
            remarkView.setVisibility(View.GONE);
        } else {
            remarkView.setText(Translator.translate(getContext(), "chat_transfer_note") + "：" + remark);
        }
        TextView idView = view.findViewById(R.id.tv_transfer_detail_order_no);
        // Same rule as the note: a null or blank transfer id hides the order number row.
        if (TextUtils.isEmpty(transferId == null ? null : transferId.trim())) {
            idView.setVisibility(View.GONE);
        } else {
            idView.setText(Translator.translate(getContext(), "chat_transfer_order_no") + "：" + transferId);
        }
        // The close button only dismisses the sheet.
        view.findViewById(R.id.btn_transfer_detail_close).setOnClickListener(v -> dismiss());
    }
}
