/*
 * Android service class whose only override refuses binding.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the media embedded in PDF pages. It is started and stopped only; nothing binds to it.
 */
public class PDFMediaService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning a null binder refuses binding, so the service is reached only through
        // startService and stopService.
        return null;
    }
}
