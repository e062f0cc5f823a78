package com.bravano.vvportal.event;

/**
 * Posted when a login started from the reader has finished.
 */
public class ViewerLoginEvent {
}
