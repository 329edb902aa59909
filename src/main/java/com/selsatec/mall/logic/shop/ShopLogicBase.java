/*
 * Declares an empty abstract base type with no members.
 */
package com.selsatec.mall.logic.shop;

public abstract class ShopLogicBase {
}
