/*
 * Enumerates three zoom scopes; the constants carry no fields or behaviour.
 */
package com.lanralor.mobile.view;

enum ZoomScope
{
    ZS_CURRENT,
    ZS_PROPERTY,
    ZS_BOTH;
}
