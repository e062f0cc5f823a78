/*
 * Plain data holder without Room annotations; nothing shown here stores it.
 */
package com.bravano.vvportal.database.entity;

/** One assignment's saved position for a user, as it is reported to the server. */
public class AssignmentRecord {
    public int userId;
    public int assignmentId;
    public String assignmentBp;
}
