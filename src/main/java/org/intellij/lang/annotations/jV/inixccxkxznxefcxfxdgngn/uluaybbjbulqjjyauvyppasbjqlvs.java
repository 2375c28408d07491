/*
 * Holds a fixed set of public int constants with no methods or state; being compile-time
 * constants, their values are copied into any class that reads them.
 */
package org.intellij.lang.annotations.jV.inixccxkxznxefcxfxdgngn;

/**
 * Declared final, so it cannot be subclassed; it has no instance fields.
 */
public final class uluaybbjbulqjjyauvyppasbjqlvs {
    public static final int DFFUHKGHYH = 1569468154;

    public static final int FOBZLHMZCS = 1873413661;

    public static final int HRBGNVVIUP = 222527918;

    public static final int KJTGQETVPD = 397430762;

    public static final int PBSCCHALWW = 2136109114;

    public static final int RDJDVDDCDI = -1966354150;

    public static final int TGMECHWDNQ = -1959400823;

    public static final int XEFUMYMXJZ = 1283351836;
}
