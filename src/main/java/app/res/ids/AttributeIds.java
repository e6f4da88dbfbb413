/*
 * Groups public, non-final static int arrays of fixed values; since the arrays are mutable and the
 * fields reassignable, a write anywhere is seen by every reader.
 */
package app.res.ids;

@SuppressWarnings({"ALL"})
public abstract class AttributeIds {
    // Never assigned here, so it stays 0 unless other code sets it.
    public static int defaultId;

    public static int[] androidAttrs = {16843173, 16843551, 16844359, 2130968629, 2130969284};
    public static int[] singleAttr = {2130969041};
    public static int[] appAttrs = {2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169,
            2130969170};
    public static int[] mixedAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969162, 2130969171,
            2130969172, 2130969173, 2130969988};
    public static int[] frameworkAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] frameworkAttrPair = {16843173, 16844052};
}
