/*
 * Class with no fields or methods; its instances carry no data.
 */
package com.bravano.vvportal.qr;

public class SessionInfo {
}
