/*
 * Immutable 64-bit id, either given directly or derived natively from a URL-encoded content ID.
 * Equality, hashing and ordering all use only id, so instances work as map keys and sorted
 * elements. Zero is reserved as INVALID_GOPID.
 */
package com.lorletix.rekall;

/**
 * 64-bit identifier for a GOP.
 */
final public class GOPID implements Comparable<GOPID> {
  final public long id;
  final public static GOPID INVALID_GOPID = new GOPID(0L);

  public GOPID(final String contentID) {
    this.id = idFromContentID(contentID);
  }

  public GOPID(final long idAsLong) {
    this.id = idAsLong;
  }

  @Override
  public int compareTo(final GOPID other) {
    // Signed comparison, so an id with the top bit set sorts before 0.
    return Long.valueOf(this.id).compareTo(Long.valueOf(other.id));
  }

  @Override
  public String toString() {
    // Zero-padded to 16 hex digits: 255 prints as 0x00000000000000ff.
    return String.format("0x%016x", id);
  }

  @Override
  public int hashCode() {
    return Long.valueOf(this.id).hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    if (other == null) {
      return false;
    }
    if (other == this) {
      return true;
    }
    if (!(other instanceof GOPID)) {
      return false;
    }
    return ((GOPID)other).id == this.id;
  }

  private static native long idFromContentID(String urlencodedContentID);
}
