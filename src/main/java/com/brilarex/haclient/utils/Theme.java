/*
 * Holds shared UI colours as ARGB ints with alpha in the top byte, e.g. 0xcc gives partial
 * transparency; the fields are static but not final, so code can reassign them.
 */
package com.brilarex.haclient.utils;

public class Theme {
    public static int titleBgColor = 0xb0454545;
    public static int contentBgColor = 0xcceeeeee;
    public static int listItemBgColor = 0xcceeeeee;
    public static int listItemOnPressBgColor = 0xaa99ccff;
    public static int listLineColor = 0xaaaaaaaa;
    public static int btnOnPressBgColor = 0xaacccccc;
    public static int btnRedColor = 0xbbdd0000;
    public static int btnBlueColor = 0xcc4594da;
    public static int btnGrayColor = 0xcc666666;
    public static int btnWithIconColor = 0xcc666666;
    public static int spinnerBgColor = 0xccf0f0f0;


}
