/*
 * Holds a shared UTF-8 Charset constant.
 */
package com.tellalin.util;

import java.nio.charset.Charset;

public final class Encodings {
  public static final Charset UTF_8 = Charset.forName("UTF-8");
}
