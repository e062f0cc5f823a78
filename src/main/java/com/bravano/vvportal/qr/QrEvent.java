/*
 * Event wrapping one QrResult, set by its only constructor and writable afterwards.
 */
package com.bravano.vvportal.qr;

/**
 * Carries a loaded item to the download code; result is a BookInfo or a BookShelfResult.
 */
public class QrEvent {

    public QrResult result;

    public QrEvent(QrResult result) {
        this.result = result;
    }
}
