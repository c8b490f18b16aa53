/*
 * Holds two values with value equality. Two pairs are equal when both parts match through
 * Objects.equals. The hash combines the parts consistently with that equality, counting null as 0.
 */
package app.util;

import java.io.Serializable;

import java.util.Objects;

public final class Pair<A, B> implements Serializable {
  public final A first;

  public final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public boolean equals(Object other) {
    if (this == other)
      return true;
    return other instanceof Pair && Objects.equals(this.first, ((Pair)other).first) && Objects.equals(this.second, ((Pair)other).second);
  }

  public int hashCode() {
    int hashCode;
    A first = this.first;
    int secondHash = 0;
    if (first != null) {
      hashCode = first.hashCode();
    } else {
      hashCode = 0;
    }
    // Combined as 31 * hash(first) + hash(second); for example, hashes 2 and 5 give 62 + 5 = 67,
    // and swapping the parts gives 155 + 2 = 157.
    hashCode *= 31;
    B second = this.second;
    if (second != null)
      secondHash = second.hashCode();
    return hashCode + secondHash;
  }

  public String toString() {
    // Formats as "(first, second)", with null parts printed as null.
    return "(" + this.first + ", " + this.second + ')';
  }
}
