/*
 * Holds a single fixed integer constant, preferences, for other code to reference.
 */
package com.lanralor.mobile.resources;

public final class PreferenceResources
{
  public static final int preferences = 2131034112;
}
