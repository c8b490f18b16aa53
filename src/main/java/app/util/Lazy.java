/*
 * Computes a value on the first getValue() call through a supplier and keeps it. A double check,
 * with the second check under the instance's lock, makes the supplier run once even across
 * threads. After that run the supplier is dropped. toString never forces the computation.
 */
package app.util;

import java.util.function.Supplier;

import java.io.Serializable;

import java.util.Objects;

public final class Lazy<T> implements Serializable {
  /**
   * This sentinel tells "not computed yet" apart from a supplier that returned null, so a null
   * result is also cached.
   */
  private static final Object UNINITIALIZED = new Object();

  /**
   * Volatile, so a thread on the unlocked fast path sees a fully published value.
   */
  public volatile Object _value;

  public final Object lock;

  public Supplier<? extends T> initializer;

  public Lazy(Supplier<? extends T> initializer) {
    this.initializer = initializer;
    this._value = UNINITIALIZED;
    this.lock = this;
  }

  public String toString() {
    boolean initialized;
    if (this._value != UNINITIALIZED) {
      initialized = true;
    } else {
      initialized = false;
    }
    return initialized ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }

  public T getValue() {
    Object obj = this._value;
    if (obj != UNINITIALIZED)
      return (T)obj;
    // Checked again under the lock so the initializer runs only once
    synchronized (this.lock) {
      obj = this._value;
      if (obj == UNINITIALIZED) {
        Supplier<? extends T> initializer = this.initializer;
        Objects.requireNonNull(initializer);
        obj = initializer.get();
        this._value = obj;
        // Releases the supplier and whatever it captured, since it is never needed again.
        this.initializer = null;
      }
      return (T)obj;
    }
  }
}
