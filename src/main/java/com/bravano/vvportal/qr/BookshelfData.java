/*
 * Serializable class with no fields or methods; its instances carry no data.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

public class BookshelfData implements Serializable {
}
