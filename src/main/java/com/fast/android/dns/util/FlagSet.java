/*
 * Packs flag indexes into an int: addFlag(3) then addFlag(0) gives 9.
 */
package com.fast.android.dns.util;

public final class FlagSet {

    private int flags = 0;

    public int getFlags() {
        return flags;
    }

    public FlagSet addFlag(int flag) {
        flags |= (1 << flag);
        return this;
    }

}
