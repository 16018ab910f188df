package com.zenrimex.qrcodescanner.encode;

/**
 * Formatting to apply to a <code>CharSequence</code> that represents encoded data.
 */
interface Formatter {
  /**
   * Returns the text to show for contents; index is passed through unchanged so an implementation
   * can vary its output by position.
   */
  CharSequence format(CharSequence contents, int index);
}
