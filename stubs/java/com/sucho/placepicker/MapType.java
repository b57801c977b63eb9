/*
 * Stand-in for the place picker library com.sucho.placepicker (not served): the map style asked
 * for. The stand-in's screen has no map, so it has no effect.
 */
package com.sucho.placepicker;

public enum MapType {
    NORMAL
}
