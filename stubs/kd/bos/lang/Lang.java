/*
 * Stand-in for the platform's language of the current request; this stand-in runs in one language.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return name();
    }
}
