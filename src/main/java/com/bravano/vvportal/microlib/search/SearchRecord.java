/*
 * Declares a class with no members, so each instance carries no data.
 */
package com.bravano.vvportal.microlib.search;

public class SearchRecord {
}
