package com.ixsadex.apollo.common.chars;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable text held as UTF-8 bytes. Two instances are equal when their contents are equal;
 * the hash is that of the equivalent String.
 */
public final class BytesCharSequence implements CharSequence {

  private final byte[] bytes;
  private int hash;

  private BytesCharSequence(byte[] bytes) {
    this.bytes = bytes;
  }

  /**
   * Returns null for null; an existing instance is returned as it is.
   */
  public static BytesCharSequence of(CharSequence text) {
    if (text == null) {
      return null;
    }
    if (text instanceof BytesCharSequence) {
      return (BytesCharSequence) text;
    }
    return new BytesCharSequence(text.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Concatenates the parts; null parts are skipped.
   */
  public static BytesCharSequence of(BytesCharSequence[] parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (BytesCharSequence part : parts) {
      if (part != null) {
        out.write(part.bytes, 0, part.bytes.length);
      }
    }
    return new BytesCharSequence(out.toByteArray());
  }

  @Override
  public int length() {
    return toString().length();
  }

  @Override
  public char charAt(int index) {
    return toString().charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return of(toString().subSequence(start, end));
  }

  @Override
  public boolean equals(Object object) {
    return this == object
        || (object instanceof BytesCharSequence && Arrays.equals(bytes, ((BytesCharSequence) object).bytes));
  }

  @Override
  public int hashCode() {
    if (hash == 0 && bytes.length > 0) {
      hash = toString().hashCode();
    }
    return hash;
  }

  @Override
  public String toString() {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
