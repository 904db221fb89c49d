/*
 * Power-of-two flag constants, so several can be OR-ed into one int and tested separately.
 */
package nl.renmelix.data;

public class AppType {
    public static final int AppCountry = 0x1;
    public static final int AppMen = 0x2;
    public static final int AppWomen = 0x4;
    public static final int AppYouth = 0x8;
    public static final int AppPool = 0x40;
}
