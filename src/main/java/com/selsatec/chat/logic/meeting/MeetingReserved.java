/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package com.selsatec.chat.logic.meeting;

public abstract class MeetingReserved {
}
