package com.talrivo.talrivo.talrivo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
