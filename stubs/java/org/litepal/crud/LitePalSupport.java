/*
 * Stand-in for org.litepal.crud.LitePalSupport (LitePal, not served here): the base of a model
 * class stored by LitePal. Each model class has its own table, named after the class, with an id
 * column and one column for each of its (non-static, non-transient) fields of a plain type.
 */
package org.litepal.crud;

public class LitePalSupport {
    /** The row id once saved or found; 0 for a model not stored yet. */
    long baseObjId;
}
