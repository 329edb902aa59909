/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.selsatec.chat.logic.meeting;

public abstract class MeetingLinkBase {}
