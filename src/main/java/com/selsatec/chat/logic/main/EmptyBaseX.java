/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.selsatec.chat.logic.main;

public abstract class EmptyBaseX {
}
