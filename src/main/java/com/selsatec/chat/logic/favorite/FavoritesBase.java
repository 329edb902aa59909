/*
 * Declares an empty abstract class in the favorites package.
 */
package com.selsatec.chat.logic.favorite;

public abstract class FavoritesBase {
}
