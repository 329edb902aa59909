/*
 * Shows an app-upgrade prompt as a borderless, transparent dialog over a dimmed background. It
 * lists the local version with its version code, the server version and an optional description.
 * The constructor only stores values, and onCreate inflates the layout and binds them to the
 * views. The update and ignore buttons each dismiss the dialog and then call their optional
 * listener, so the caller decides what updating or ignoring means.
 */
package com.selsatec.chat.logic.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 升级提示对话框.
 */
public class UpdateDialog extends Dialog {

    public interface IgnoreListener {
        void onIgnore();
    }

    public interface UpdateListener {
        void onUpdate();
    }

    /**
     * Null version strings are stored as "?" so the text views never show "null".
     */
    private final String localVersion;
    private final int localVersionCode;
    private final String serverVersion;
    private final String description;
    private final UpdateListener updateListener;
    private final IgnoreListener ignoreListener;

    /**
     * Both listeners may be null, and the button handlers check for that before calling them.
     */
    public UpdateDialog(Activity activity,
                        String localVersion, int localVersionCode,
                        String serverVersion, String description,
                        UpdateListener updateListener,
                        IgnoreListener ignoreListener) {
        super(activity, R.style.TransparentDialog);

        // Example: a null localVersion with code 5 is later shown as "? (5)".
        this.localVersion = localVersion == null ? "?" : localVersion;
        this.localVersionCode = localVersionCode;
        this.serverVersion = serverVersion == null ? "?" : serverVersion;
        this.description = description;
        this.updateListener = updateListener;
        this.ignoreListener = ignoreListener;
    }

    /**
     * Dismissing does not fire the cancel listener, so a click reaches exactly one of the two
     * listeners.
     */
    private void onUpdateClicked(View view) {
        dismiss();
        if (updateListener != null)
            updateListener.onUpdate();
    }

    private void onIgnoreClicked(View view) {
        dismiss();
        if (ignoreListener != null)
            ignoreListener.onIgnore();
    }

    /**
     * Routes a cancel to the same ignore callback as the ignore button.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        if (ignoreListener != null)
            ignoreListener.onIgnore();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app_update);

        // Makes the window background transparent so only the layout's own shapes show, and dims
        // whatever lies behind the dialog to half strength.
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // 透明窗口 + 半透明外部遮罩
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            // 增加外部背景遮罩（Dim）暗度
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.dimAmount = 0.5f;
            // 启用背景变暗
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialogWindow.setAttributes(lp);
        }

        // These views must exist in dialog_app_update, or the setText and setOnClickListener calls
        // below throw.
        TextView tvLocalVersion = findViewById(R.id.tv_local_version);
        TextView tvServerVersion = findViewById(R.id.tv_server_version);
        TextView tvDescription = findViewById(R.id.tv_description);
        Button btnUpdate = findViewById(R.id.btn_update);
        Button btnIgnore = findViewById(R.id.btn_ignore);

        // 填充版本号
        tvLocalVersion.setText(localVersion + " (" + localVersionCode + ")");
        // The description view is hidden when the text is null or empty, so no blank gap is left.
        tvServerVersion.setText(serverVersion);

        // 描述信息
        if (description != null && !description.isEmpty()) {
            tvDescription.setText(description);
            tvDescription.setVisibility(View.VISIBLE);
        } else {
            tvDescription.setVisibility(View.GONE);
        }

        btnUpdate.setOnClickListener(this::onUpdateClicked);
        btnIgnore.setOnClickListener(this::onIgnoreClicked);

        // 不可取消
        setCancelable(false);
        // With cancelable off, the back key and outside touches do not cancel the dialog, so this
        // listener runs only if cancel() is called in code.
        setOnCancelListener(this::onDialogCancelled);
    }
}
