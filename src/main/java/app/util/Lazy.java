package app.util;

import androidx.lifecycle.c0_2$a;

import java.io.Serializable;

import s5.f_2;

public final class Lazy<T> implements Serializable {
  /**
   * Volatile so that the value written under the lock is seen by the unlocked first read in
   * getValue.
   */
  public volatile Object _value;

  public final Object lock;

  public r5.a_2<? extends T> initializer;

  public Lazy(c0_2$a initializer) {
    this.initializer = (r5.a_2<? extends T>) initializer;
    this._value = d.a_2.a;
    // The instance itself serves as the lock.
    this.lock = this;
  }

  public String toString() {
    boolean initialized;
    if (this._value != d.a_2.a) {
      initialized = true;
    } else {
      initialized = false;
    }
    // Reports the value only if it was already computed, so toString never starts initialization.
    return (String)(initialized ? String.valueOf(getValue()) : "Lazy value not initialized yet.");
  }

  public T getValue() {
    Object obj = this._value;
    if (obj != d.a_2.a)
      return (T)obj;
    // Checked again under the lock so the initializer runs only once
    synchronized (this.lock) {
      obj = this._value;
      if (obj == d.a_2.a) {
        r5.a_2<? extends T> initializer = this.initializer;
        f_2.b(initializer);
        obj = initializer.c();
        this._value = obj;
        // The initializer is dropped after its single run so it is not held once the value exists.
        this.initializer = null;
      }
      return (T)obj;
    }
  }
}
