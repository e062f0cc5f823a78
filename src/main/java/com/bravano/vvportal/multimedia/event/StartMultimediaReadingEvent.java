/*
 * Declares a memberless class whose instances hold no values at all.
 */
package com.bravano.vvportal.multimedia.event;

public class StartMultimediaReadingEvent {
}
