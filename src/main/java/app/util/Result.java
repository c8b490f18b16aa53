/*
 * Failure wraps a Throwable that must not be null, and compares and hashes through that exception.
 * exceptionOf extracts the exception from a Failure and returns null for any other object,
 * including null.
 */
package app.util;

import java.io.Serializable;

import java.util.Objects;

public final class Result<T> implements Serializable {

  public static final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
      // Rejects null up front, so hashCode and toString below never meet a null exception.
      Objects.requireNonNull(exception, "exception");
      this.exception = exception;
    }

    /**
     * Two failures are equal when their exceptions compare equal through Objects.equals.
     */
    public boolean equals(Object other) {
      return (other instanceof Failure) && Objects.equals(this.exception, ((Failure)other).exception);
    }

    public int hashCode() {
      // Matches equals, since equal failures hold equal exceptions.
      return this.exception.hashCode();
    }

    public String toString() {
      return "Failure(" + this.exception + ')';
    }
  }

  public static final Throwable exceptionOf(Object exception) {
    Throwable throwable = null;
    // Any object that is not a Failure, a success value or null alike, falls through and yields
    // null.
    if (exception instanceof Failure)
      throwable = ((Failure)exception).exception;
    return throwable;
  }

}
