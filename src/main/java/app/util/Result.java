package app.util;

import java.io.Serializable;

import s5.f_2;

public final class Result<T> implements Serializable {

  public static final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
      f_2.e(exception, "exception");
      this.exception = exception;
    }

    /**
     * Two failures are equal when their exceptions compare equal through f_2.a.
     */
    public boolean equals(Object other) {
      return (other instanceof app.util.Result.Failure) && f_2.a(this.exception, ((Failure)other).exception);
    }

    public int hashCode() {
      return this.exception.hashCode();
    }

    public String toString() {
      return "Failure(" + this.exception + ')';
    }
  }

  /**
   * Gives the wrapped Throwable for a Failure. Any other value, including null, gives null.
   */
  public static final Throwable exceptionOf(Object exception) {
    Throwable throwable = null;
    if (exception instanceof Failure)
      throwable = ((Failure)exception).exception;
    return throwable;
  }

}
