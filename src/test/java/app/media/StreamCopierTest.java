package app.media;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import loader.CancelableTask;
import org.junit.Test;

public class StreamCopierTest {
  private static final byte[] DATA = new byte[100_000];

  /** Copies DATA with a task that becomes outdated once `outdatedAt` bytes are written; gives the bytes copied, or -1 on success. */
  private static int copy(boolean synchronous, int outdatedAt) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CancelableTask task = new CancelableTask(synchronous) {
      @Override public boolean isOutdated() { return out.size() >= outdatedAt; }
    };
    boolean done = StreamCopier.copy(new ByteArrayInputStream(DATA), new BufferedOutputStream(out), task);
    assertEquals(done, out.size() == DATA.length);
    return done ? -1 : out.size();
  }

  @Test
  public void copiesAllUnlessOutdatedBeforeThreeQuarters() throws Exception {
    assertEquals(-1, copy(false, Integer.MAX_VALUE));
    assertEquals(0, copy(false, 0));
    assertEquals(64 << 10, copy(false, 50_000)); // 66% copied when it became outdated
    assertEquals(-1, copy(false, 90_000)); // 98% copied: kept
    assertEquals(-1, copy(true, 0)); // a synchronous task is never stopped
  }

  @Test
  public void stopsWhenItsThreadIsInterrupted() throws Exception {
    Thread.currentThread().interrupt();
    try {
      assertEquals(0, copy(false, Integer.MAX_VALUE));
    } finally {
      Thread.interrupted();
    }
  }
}
