/*
 * Stand-in for the Gprinter SDK (served by no registry): the printer command sets, each with the
 * query that asks the printer for its status byte.
 */
package com.gprinter.utils;

public enum Command {
    TSC(new byte[]{0x1b, '!', '?'});

    private final byte[] statusQuery;

    Command(byte[] statusQuery) {
        this.statusQuery = statusQuery;
    }

    public byte[] getStatusQuery() {
        return statusQuery.clone();
    }
}
