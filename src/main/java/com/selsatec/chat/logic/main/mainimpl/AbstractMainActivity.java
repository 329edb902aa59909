/*
 * Serves as the base for the main screen and wires it to the chat service. On creation it first
 * checks whether the app is in a crashed state, and if so relaunches the entry screen and
 * finishes. Otherwise it registers itself in ActivityStack and binds GeniusService. Chat observers
 * are installed on every resume and cleared on destroy, together with unbinding and removal from
 * the stack. Scan results with request code 1018 are passed to QRCodeScanActivity.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.chat.ui.ChatOpenObserver;
import app.chat.ui.VideoCallObserver;

import app.finance.LoginHelper;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.service.GeniusService;
import com.king.zxing.CameraScan;

import java.util.Observer;

import app.core.ActivityStack;

/**
 * 本类是APP主界面Activity的扩展类，它是含有聊天逻辑功能的自定义主界面类。
 */
public class AbstractMainActivity extends ActivityRoot {
    private final static String TAG = AbstractMainActivity.class.getSimpleName();

    /**
     * 服务引用.
     */
    private GeniusService geniusService;

    //////////////////////////////////////////////////////////////////// 以下是聊天服务相关逻辑处理
    // 监听器的定义
    private Observer stateObserver = new VideoCallObserver(this);
    private Observer eventObserver = new ChatOpenObserver(this);

    /**
     * 本Activity的服务连接对象.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 服务已连接，取得服务实例
            GeniusService.GeniusBinder binder = (GeniusService.GeniusBinder) service;
            // The service reference is null until this callback runs, and becomes null again on
            // disconnect, so any use of it must check for null.
            AbstractMainActivity.this.geniusService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AbstractMainActivity.this.geniusService = null;
        }
    };

    /**
     * Binds through the application context, so unbinding must use that same context, as
     * unbindGeniusService does.
     */
    protected void bindGeniusService() {
        getApplicationContext().bindService(new Intent(getApplicationContext(), GeniusService.class)
                , serviceConnection
                , Context.BIND_AUTO_CREATE);
    }

    protected void unbindGeniusService() {
        // onDestroy unbinds even when onCreate returned early without binding, and the platform's
        // exception for an unbound connection is caught and logged here.
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Returns true only when MyApplication.initState is -1 and the restart steps ran. Any
     * exception returns false, so onCreate then carries on normally.
     */
    private boolean checkAppCrashAndRestart() {
        try {
            String actName = this.getClass().getSimpleName();

            // 检测APP异常现场
            if (MyApplication.initState == -1) {
                Log.w(TAG, "【APP异常现场检查-主】已在" + actName + "中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");
                // 重新启动入口界面
                Context ctx = MyApplication.getInstance();
                // The package's launcher intent reopens the entry screen.
                Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                // NEW_TASK is needed because the intent is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                // Releases login resources before finishing this activity so the restarted entry
                // screen begins fresh.
                LoginHelper.releaseResources(ctx, false);
                this.finish();
                return true;
            } else {
                Log.d(TAG, "【APP异常现场检查-主】在" + actName + "中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag=" + MyApplication.initState + "）");
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data are handled; code 1018 is the request code this
        // class treats as a QR scan.
        if (resultCode == RESULT_OK && data != null) {
            // 取得扫描结果
            if (requestCode == 1018) {
                String content = CameraScan.parseScanResult(data);
                Log.v(TAG, "2维码扫码结果：" + content);
                QRCodeScanActivity.handleScanResult(this, content);
            }
        }
    }

    // ================================ Activity Lifecycle ================================
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检查APP是否异常退出，如果是启动APP
        if(checkAppCrashAndRestart()) {
            // Returning here skips stack registration and service binding for the activity being
            // finished.
            return;
        }

        ActivityStack.getInstance().addActivity(this);

        // bind到服务（onDestroy()时须unbind）
        bindGeniusService();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy？");

        // 解除监听器
        unregisterObservers();

        // 解绑服务
        unbindGeniusService();
        // Removal happens whether or not onCreate added this activity.
        ActivityStack.getInstance().removeActivity(this);

        super.onDestroy();
    }

    protected void onResume() {
        // 监听聊天通知
        registerObservers();
        // Observers are installed on each resume, so they are set again after any other screen has
        // replaced or cleared them.
        super.onResume();
    }

    //////////////////////////////////////////////////////////////////// 以下是聊天服务相关逻辑处理
    private void unregisterObservers() {
        // Sets both chat-manager observers to null, whichever instance installed them.
        getApp().getChatManager().setVideoCallObserver(null);
        getApp().getChatManager().setChatOpenObserver(null);
    }

    /**
     * 注册各种监听器.
     */
    private void registerObservers() {
        // 监听视频通话事件
        getApp().getChatManager().setVideoCallObserver(stateObserver);
        // 监听聊天主事件
        getApp().getChatManager().setChatOpenObserver(eventObserver);
    }
}
