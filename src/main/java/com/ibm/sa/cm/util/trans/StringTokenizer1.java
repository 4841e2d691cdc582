/*
 * Splits a string into tokens separated by one whole multi-character delimiter string rather than
 * by a set of single delimiter characters, and exposes the tokens through Enumeration. All methods
 * share currentPosition: checkAhead advances it while matching the delimiter, and hasMoreTokens
 * restores it after peeking ahead.
 */
package com.ibm.sa.cm.util.trans;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class StringTokenizer1
  implements Enumeration
{
  private int currentPosition;
  private int maxPosition;
  private String str;
  private String delimiters;
  private boolean retTokens;

  public StringTokenizer1(String str, String delimiters)
  {
    this.currentPosition = 0;
    this.str = str;
    this.maxPosition = str.length();
    this.delimiters = delimiters;
    this.retTokens = false;
  }

  private void skipDelimiters()
  {
    int start = this.currentPosition;

    // Skips at most one delimiter occurrence; a failed match restores the start so no token text
    // is lost.
    if (!checkAhead(0))
      this.currentPosition = start;
  }

  // Matches the whole delimiter string at the current position, advancing past it
  private boolean checkAhead(int index)
  {
    if (index == this.delimiters.length()) {
      return true;
    }
    if ((this.currentPosition < this.maxPosition) && (this.delimiters.charAt(index) == this.str.charAt(this.currentPosition))) {
      this.currentPosition += 1;
      index++;
      return checkAhead(index);
    }
    // On a mismatch the position still moves one past the unmatched character, so callers reset it
    // when they need the failed start back.
    this.currentPosition += 1;
    return false;
  }

  public boolean hasMoreTokens() {
    int start = this.currentPosition;
    skipDelimiters();
    boolean more = this.currentPosition < this.maxPosition;
    this.currentPosition = start;
    return more;
  }

  public String nextToken() {
    skipDelimiters();
    if (this.currentPosition >= this.maxPosition) {
      throw new NoSuchElementException();
    }
    int start = this.currentPosition;

    while (this.currentPosition < this.maxPosition) {
      if (this.delimiters.charAt(0) == this.str.charAt(this.currentPosition))
      {
        int delimiterStart = this.currentPosition;
        // With "a::b" and delimiter "::", the match at position 1 returns "a" and leaves the
        // position at 3, where the next call yields "b".
        if (checkAhead(0))
          return this.str.substring(start, delimiterStart);
        this.currentPosition = delimiterStart + 1;
      }
      else {
        this.currentPosition += 1;
      }
    }
    return this.str.substring(start, this.currentPosition);
  }

  public String nextToken(String delimiters)
  {
    this.delimiters = delimiters;
    return nextToken();
  }

  public boolean hasMoreElements() {
    return hasMoreTokens();
  }

  public Object nextElement()
  {
    return nextToken();
  }
}
