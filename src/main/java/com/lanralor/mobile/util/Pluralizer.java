/*
 * Forms English plurals by a suffix rule and picks singular or plural from a count.
 */
package com.lanralor.mobile.util;

import android.text.TextUtils;

public class Pluralizer {

  public static String pluralize(String singularWord) {
    if (TextUtils.isEmpty(singularWord))
      return "";
    // A final y becomes ies, as in city to cities.
    if ((singularWord.charAt(singularWord.length() - 1) == 'y')) {
      singularWord = singularWord.substring(0, singularWord.length() - 1);
      return singularWord.concat("ies");
    }
    return singularWord.concat("s");
  }

  public static String pluralize(String singularWord, int count) {
    // Any count but exactly 1, including 0, gives the plural.
    if (count != 1)
      return pluralize(singularWord);
    return singularWord;
  }
}
