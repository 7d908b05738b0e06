/*
 * Holds fixed lists of ARGB colors and picks one either at random or from an object's hashCode, so
 * an object with a stable hash keeps getting the same color. The private factory builds the two
 * shared palettes once, when the class loads. Other code reads them through the public static
 * fields.
 */
package com.tools.lgv30.floatingbar.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class ColorPalette {

    private static ColorPalette fromColors(List<Integer> colors) {
        return new ColorPalette(colors);
    }

    private final List<Integer> colors;
    private final Random random;

    private ColorPalette(List<Integer> colors) {
        this.colors = colors;
        // Seeding from the clock at construction makes randomColor sequences usually differ
        // between launches.
        this.random = new Random(System.currentTimeMillis());
    }


    public int randomColor() {
        // nextInt(size) returns an index from 0 to size-1, so an empty list would throw here.
        return colors.get(random.nextInt(colors.size()));
    }

    public int colorFor(Object object) {
        // The remainder takes the sign of the hash, and abs brings it back into range: a hashCode
        // of -10 with 9 colors gives -1, which becomes index 1.
        return colors.get(Math.abs(object.hashCode() % colors.size()));
    }

    /**
     * Every value is 0xAARRGGBB with full alpha, and the list from Arrays.asList has a fixed size.
     */
    public static ColorPalette ACCENT_PALETTE = fromColors(Arrays.asList(
            0xfff16364,
            0xfff58559,
            0xfff9a43e,
            0xffe4c62e,
            0xff67bf74,
            0xff59a2be,
            0xff2093cd,
            0xffad62a7,
            0xff805781));
    public static ColorPalette MATERIAL_PALETTE = fromColors(Arrays.asList(new Integer[]{
            0xff388e3c,
            0xff64b5f6,
            0xff90a4ae,
            0xffa1887f,
            0xff4dd0e1,
            0xffff8a65,
            0xff9575cd,
            0xff81c784,
            0xffe0e0e0,
            0xff7986cb,
            0xff4fc3f7,
            0xffaed581,
            0xffdce775,
            0xffffb74d,
            0xfff06292,
            0xffba68c8,
            0xffe57373,
            0xffe57373,
            0xff4db6ac,
            0xff4db6ac,
            0xfffff176
    }));


}
