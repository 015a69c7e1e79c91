/*
 * Build-mode flags held as constants; as set, MASTER is true and DEVELOP is false.
 */
package jp.co.melvinor.android.mhxr;

public final class MTFPConfig {

    public static final boolean MASTER = true;
    public static final boolean DEVELOP = false;
    
}
