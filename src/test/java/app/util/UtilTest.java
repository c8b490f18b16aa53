/*
 * Tests that Lazy computes its value once under concurrent first reads, plus value equality of
 * Pair and Result.Failure.
 */
package app.util;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class UtilTest {
  @Test
  public void lazyComputesOnceUnderConcurrentReads() throws Exception {
    AtomicInteger runs = new AtomicInteger();
    CountDownLatch start = new CountDownLatch(1);
    Lazy<String> lazy = new Lazy<>(() -> {
      runs.incrementAndGet();
      // The 50 ms sleep holds the first computation open so the other readers arrive while it is
      // running.
      try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
      return "v";
    });
    assertEquals("Lazy value not initialized yet.", lazy.toString());
    Thread[] readers = new Thread[4];
    for (int i = 0; i < readers.length; i++) {
      readers[i] = new Thread(() -> {
        try { start.await(); } catch (InterruptedException e) { return; }
        assertEquals("v", lazy.getValue());
      });
      readers[i].start();
    }
    // Releases all four waiting readers at once; runs must still end at 1.
    start.countDown();
    for (Thread t : readers) t.join();
    assertEquals("v", lazy.getValue());
    assertEquals("v", lazy.toString());
    assertEquals(1, runs.get());
  }

  @Test
  public void pairAndFailureCompareTheirParts() {
    assertEquals(new Pair<>("a", null), new Pair<>("a", null));
    assertNotEquals(new Pair<>("a", 1), new Pair<>("a", 2));
    // With a null second part the hash is 31 times the first part's hash plus zero.
    assertEquals(31 * "a".hashCode(), new Pair<>("a", null).hashCode());
    IllegalStateException e = new IllegalStateException("x");
    assertEquals(new Result.Failure(e), new Result.Failure(e));
    // Failures compare by their exception, and two separately built exceptions with the same
    // message are not equal.
    assertNotEquals(new Result.Failure(e), new Result.Failure(new IllegalStateException("x")));
    assertSame(e, Result.exceptionOf(new Result.Failure(e)));
    assertNull(Result.exceptionOf("a value"));
  }
}
