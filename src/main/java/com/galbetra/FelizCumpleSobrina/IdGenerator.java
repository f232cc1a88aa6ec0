/*
 * Counts up atomically from 1, so concurrent callers get distinct values until the counter wraps
 * past Integer.MAX_VALUE.
 */
package com.galbetra.FelizCumpleSobrina;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process.
 */
final class IdGenerator {
   private static final AtomicInteger lastId = new AtomicInteger();

   private IdGenerator() {
   }

   static int next() {
      return lastId.incrementAndGet();
   }
}
