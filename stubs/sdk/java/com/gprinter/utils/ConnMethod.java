/*
 * Stand-in for the Gprinter SDK (served by no registry): how the printer is connected.
 */
package com.gprinter.utils;

public enum ConnMethod {
    USB
}
