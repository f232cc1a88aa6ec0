/*
 * equal() is true for two nulls, for the same reference, or when a.equals(b) holds.
 */
package com.galbetra.FelizCumpleSobrina;

/**
 * Null-safe comparisons.
 */
public final class ObjectUtils {
   private ObjectUtils() {
   }

   public static boolean equal(Object a, Object b) {
      return (a == b) || (a != null && a.equals(b));
   }
}
