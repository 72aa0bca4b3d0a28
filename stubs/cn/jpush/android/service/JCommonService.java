// Stand-in for JPush's JCommonService (JPush's SDK and its push cloud can't be had here): the
// service the SDK keeps its connection in; here it binds nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
