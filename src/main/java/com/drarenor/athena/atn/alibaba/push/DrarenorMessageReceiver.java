/*
 * Receives notification-arrived and notification-opened events from the JPush SDK and hands each
 * straight to the parent receiver's handling. The two overrides leave a place to add app behaviour
 * before or after those calls.
 */
package com.drarenor.athena.atn.alibaba.push;

import android.content.Context;

import cn.jpush.android.api.NotificationMessage;

import com.jiguang.jpush.JPushEventReceiver;

public class DrarenorMessageReceiver extends JPushEventReceiver {

    /**
     * 如果有需要重写 jiguang SDK 能力，请参照此示例进行覆写DigiwinMessageReceiver中的方法，并修改 AndroidManifest.xml中的receiver信息
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage);
    }
}
