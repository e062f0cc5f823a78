package com.bravano.vvportal.epubx.activity.model;

import java.io.Serializable;

public class EpubPosition implements Serializable {
}
