/*
 * Serializable class with no fields; its instances carry no data.
 */
package com.bravano.vvportal.viewer.questionbank.data.model;

import java.io.Serializable;

public class QuestionAnswer implements Serializable {
}
