/*
 * Returns a new MediaRecorder built from the given Context on every call, with no shared or cached
 * instance.
 */
package com.selsatec.chat.logic.meeting;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * 录制器工厂。
 */
public abstract class MediaRecorderFactory {

    /**
     * 创建 MediaRecorder 实例。
     */
    public static MediaRecorder createMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
