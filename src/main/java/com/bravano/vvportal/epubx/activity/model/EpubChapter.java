/*
 * A serializable chapter holding only its title, as EpubCatalog fills it.
 */
package com.bravano.vvportal.epubx.activity.model;

import java.io.Serializable;

public class EpubChapter implements Serializable {

    public String title;
}
