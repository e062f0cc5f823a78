/*
 * Has no fields, so an instance carries nothing beyond its type.
 */
package com.bravano.vvportal.login.event;

public class LoggedOutEvent {
}
