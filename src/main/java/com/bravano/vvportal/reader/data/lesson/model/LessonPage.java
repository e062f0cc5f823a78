/*
 * Mutable page width and height as ints, both 0 by default.
 */
package com.bravano.vvportal.reader.data.lesson.model;

public class LessonPage {

    public int pageWidth;
    public int pageHeight;
}
