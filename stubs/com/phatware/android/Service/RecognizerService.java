// Stand-in for PhatWare WritePad's RecognizerService (obfuscated member names as the app calls them): the bound
// handwriting recognizer; there is no recognition engine here, so it finds no words in any ink. b is the handler
// of the ink view it serves; the binder's a() gives the service.
package com.phatware.android.Service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Path;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class RecognizerService extends Service {
    public Handler b;

    @Override
    public IBinder onBind(Intent intent) {
        return new a_2();
    }

    public ArrayList<String> recognize(List<Path> strokes) {
        return new ArrayList<>();
    }

    public class a_2 extends Binder {
        public RecognizerService a() {
            return RecognizerService.this;
        }
    }
}
