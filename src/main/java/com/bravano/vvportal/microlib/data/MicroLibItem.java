/*
 * An empty class with no fields or methods, so its instances hold no state.
 */
package com.bravano.vvportal.microlib.data;

public class MicroLibItem {
}
