/*
 * Bound service whose only behaviour is returning a Binder from which the bound component gets
 * this service instance.
 */
package com.selsatec.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 主界面绑定的后台服务（主界面存活期间保持APP进程的优先级）.
 */
public class GeniusService extends Service {

    private final IBinder binder = new GeniusBinder();

    /**
     * 供绑定者取得服务实例的Binder.
     */
    public class GeniusBinder extends Binder {
        /**
         * Returns the enclosing service object itself, not a copy.
         */
        public GeniusService getService() {
            return GeniusService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
