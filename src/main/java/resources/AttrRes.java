/*
 * Holds int constants and int arrays under public static names for other code to read, with no
 * behavior beyond storing them. The ints are compile-time constants fixed in their declarations.
 * The arrays are blank finals that the static initializer fills once, when the class is
 * initialized. Reading only an int constant never triggers that initializer, since the compiler
 * copies its value into the reading class; the first read of any array does.
 */
package resources;

/**
 * Declared abstract and given only static members, so it cannot be created with new, and every
 * member is reached through the class name.
 */
public abstract class AttrRes
{

    /**
     * Differently named constants often share a value: attrA and attrA0 are both 4, and attrK and
     * attrK0 are both 0. So a value alone never tells which constant it came from. As compile-time
     * constants, changed values reach other classes only after those classes are recompiled.
     */
    public static final int attrA = 4;
    public static final int attrA0 = 4;
    public static final int attrA2 = 0;
    public static final int attrB = 5;
    public static final int attrB0 = 5;
    public static final int attrB2 = 1;
    public static final int attrC0 = 6;
    public static final int attrC2 = 2;
    public static final int attrD0 = 7;
    public static final int attrE0 = 8;
    /**
     * attrE0 is 8 while attrE1 is 0, so neighbouring names imply nothing about neighbouring
     * values.
     */
    public static final int attrE1 = 0;
    public static final int attrF1 = 1;
    public static final int attrG = 1;
    public static final int attrG1 = 2;
    public static final int attrH = 2;
    public static final int attrH0 = 0;
    public static final int attrH1 = 3;
    public static final int attrI = 3;
    public static final int attrI0 = 1;
    public static final int attrI1 = 4;
    public static final int attrJ1 = 5;
    public static final int attrK = 0;
    public static final int attrK0 = 0;
    public static final int attrK1 = 10;
    public static final int attrL = 1;
    public static final int attrL0 = 1;
    public static final int attrL1 = 11;
    public static final int attrM = 2;
    public static final int attrM0 = 2;
    public static final int attrM1 = 12;
    public static final int attrN = 3;
    public static final int attrN0 = 3;
    public static final int attrN1 = 13;
    public static final int attrO0 = 4;
    public static final int attrO1 = 14;
    public static final int attrP = 0;
    public static final int attrP0 = 5;
    public static final int attrP1 = 15;
    public static final int attrQ = 1;
    public static final int attrR = 2;
    public static final int attrR0 = 0;
    public static final int attrR1 = 0;
    public static final int attrS = 3;
    public static final int attrS0 = 1;
    public static final int attrS1 = 2;
    public static final int attrT = 4;
    public static final int attrT0 = 2;
    public static final int attrT1 = 3;
    public static final int attrU = 5;
    public static final int attrU0 = 3;
    public static final int attrU1 = 4;
    public static final int attrV = 6;
    public static final int attrV0 = 4;
    public static final int attrV1 = 5;
    public static final int attrW0 = 5;
    public static final int attrW1 = 6;
    public static final int attrX = 1;
    public static final int attrX0 = 6;
    public static final int attrX1 = 7;
    public static final int attrY = 2;
    public static final int attrY0 = 7;
    public static final int attrY1 = 8;
    public static final int attrZ = 3;
    public static final int attrZ0 = 8;
    public static final int attrZ1 = 9;
    public static final int attra0 = 4;
    public static final int attra1 = 9;
    public static final int attra2 = 10;
    public static final int attrb = 0;
    public static final int attrb0 = 5;
    public static final int attrb1 = 10;
    public static final int attrb2 = 11;
    public static final int attrc = 1;
    public static final int attrc0 = 6;
    public static final int attrc1 = 11;
    public static final int attrc2 = 12;
    public static final int attrd = 2;
    public static final int attrd0 = 7;
    public static final int attrd1 = 12;
    public static final int attrd2 = 13;
    public static final int attre = 3;
    public static final int attre0 = 8;
    public static final int attre1 = 13;
    public static final int attre2 = 14;
    public static final int attrf = 7;
    public static final int attrf0 = 9;
    public static final int attrf1 = 14;
    public static final int attrf2 = 15;
    public static final int attrg = 9;
    public static final int attrg0 = 10;
    public static final int attrg1 = 15;
    public static final int attrg2 = 16;
    public static final int attrh = 10;
    public static final int attrh0 = 11;
    public static final int attrh1 = 16;
    public static final int attrh2 = 17;
    public static final int attri = 13;
    public static final int attri0 = 12;
    public static final int attri1 = 17;
    public static final int attri2 = 18;
    public static final int attrj = 15;
    public static final int attrj0 = 13;
    public static final int attrj1 = 18;
    public static final int attrj2 = 19;
    public static final int attrk = 17;
    public static final int attrk0 = 14;
    public static final int attrk1 = 19;
    public static final int attrk2 = 20;
    public static final int attrl = 20;
    public static final int attrl0 = 15;
    public static final int attrl1 = 20;
    public static final int attrl2 = 21;
    public static final int attrm = 22;
    public static final int attrm0 = 18;
    public static final int attrm1 = 21;
    public static final int attrm2 = 22;
    public static final int attrn = 25;
    public static final int attrn0 = 19;
    public static final int attrn1 = 22;
    public static final int attrn2 = 23;
    public static final int attro = 26;
    public static final int attro2 = 24;
    public static final int attrp = 27;
    /**
     * At 117, attrp0 lies far above every other int constant here, all of which fall between 0 and
     * 29.
     */
    public static final int attrp0 = 117;
    public static final int attrp1 = 1;
    public static final int attrp2 = 25;
    public static final int attrq = 28;
    public static final int attrq1 = 5;
    public static final int attrq2 = 26;
    public static final int attrr0 = 0;
    public static final int attrr1 = 7;
    public static final int attrr2 = 27;
    public static final int attrs = 0;
    public static final int attrs1 = 8;
    public static final int attrs2 = 28;
    public static final int attrt2 = 29;
    public static final int attru = 0;
    public static final int attru1 = 0;
    public static final int attrv1 = 2;
    public static final int attrw0 = 0;
    public static final int attrw2 = 0;
    public static final int attrx = 0;
    public static final int attrx0 = 1;
    public static final int attrx2 = 1;
    public static final int attry = 2;
    public static final int attry0 = 2;
    public static final int attry1 = 0;
    public static final int attry2 = 2;
    public static final int attrz = 3;
    public static final int attrz0 = 3;
    public static final int attrz1 = 1;
    /**
     * The arrays are blank finals, so the compiler requires the static block to assign each one
     * exactly once, and a new declaration needs a matching assignment there. final fixes only the
     * reference: elements can still be written through these public fields.
     */
    public static final int styleableA[];
    public static final int styleableA1[];
    public static final int styleableB1[];
    public static final int styleableC[];
    public static final int styleableC1[];
    public static final int styleableD[];
    public static final int styleableD1[];
    public static final int styleableE[];
    public static final int styleableF[];
    public static final int styleableF0[];
    public static final int styleableG0[];
    public static final int styleableJ[];
    public static final int styleableJ0[];
    public static final int styleableO[];
    public static final int styleableO0[];
    public static final int styleableO1[];
    public static final int styleableQ00[];
    public static final int styleableQ0[];
    public static final int styleableQ1[];
    public static final int styleableR[];
    public static final int styleableS0[];
    public static final int styleableT0[];
    public static final int styleableT1[];
    public static final int styleableT[];
    public static final int styleableU0[];
    public static final int styleableU2[];
    public static final int styleableV0[];
    public static final int styleableV2[];
    public static final int styleableV[];
    public static final int styleableW1[];
    public static final int styleableW2[];
    public static final int styleableW[];
    public static final int styleableX1[];
    public static final int styleableZ2[];

    /**
     * Runs once, when AttrRes is first initialized. Every non-empty array it builds lists its
     * values in ascending order, so inserting a value shifts the position of each value after it.
     */
    static
    {
        // Holds a single value, the same one that opens styleableF0. The two arrays are separate
        // objects, so editing one leaves the other unchanged.
        styleableR = (new int[] {
            16842931
        });
        styleableT = (new int[] {
            16843071
        });
        // styleableV and styleableE are empty arrays rather than null: their length reads 0, and
        // any index into them throws ArrayIndexOutOfBoundsException.
        styleableV = new int[0];
        // Six entries, at indices 0 to 5. Its first two values also open styleableA, and
        // 2130968788, 2130968935 and 2130968972 appear there too, so a change meant for both
        // arrays must be made in each.
        styleableW = (new int[] {
            2130968633, 2130968634, 2130968702, 2130968788, 2130968935, 2130968972
        });
        // 29 entries, so valid indices run from 0 to 28. Values 2130968719 through 2130968724
        // recur in styleableQ1.
        styleableA = (new int[] {
            2130968633, 2130968634, 2130968635, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723,
            2130968724, 2130968730, 2130968739, 2130968740, 2130968760, 2130968788, 2130968789, 2130968790,
            2130968791, 2130968792, 2130968799, 2130968804, 2130968837, 2130968866, 2130968882, 2130968885,
            2130968886, 2130968932, 2130968935, 2130968963, 2130968972
        });
        // Two entries, at indices 0 and 1.
        styleableC = (new int[] {
            2130968763, 2130968801
        });
        // Eight entries; its first value also appears in styleableZ2.
        styleableD = (new int[] {
            16842994, 2130968647, 2130968648, 2130968825, 2130968826, 2130968863, 2130968917, 2130968918
        });
        styleableE = new int[0];
        styleableF = (new int[] {
            16843033, 2130968925, 2130968961, 2130968962
        });
        styleableJ = (new int[] {
            16843074, 2130968958, 2130968959, 2130968960
        });
        // Its first value also opens styleableW2.
        styleableO = (new int[] {
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
        });
        // 22 entries, at indices 0 to 21.
        styleableW2 = (new int[] {
            16842804, 2130968628, 2130968629, 2130968630, 2130968631, 2130968632, 2130968745, 2130968746,
            2130968747, 2130968748, 2130968750, 2130968751, 2130968752, 2130968753, 2130968761, 2130968771,
            2130968773, 2130968782, 2130968807, 2130968820, 2130968941, 2130968952
        });
        // The longest array here: thirteen rows of eight plus a final row of seven make 111
        // entries, so its last index is 110.
        styleableO0 = (new int[] {
            16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
            2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968611, 2130968615, 2130968616, 2130968617, 2130968618, 2130968627,
            2130968639, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968650, 2130968651,
            2130968698, 2130968699, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711,
            2130968712, 2130968713, 2130968714, 2130968716, 2130968726, 2130968736, 2130968737, 2130968738,
            2130968741, 2130968743, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968790,
            2130968798, 2130968821, 2130968822, 2130968823, 2130968824, 2130968827, 2130968828, 2130968829,
            2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968875, 2130968876,
            2130968877, 2130968881, 2130968883, 2130968890, 2130968891, 2130968892, 2130968893, 2130968902,
            2130968908, 2130968909, 2130968910, 2130968922, 2130968923, 2130968939, 2130968942, 2130968943,
            2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951,
            2130968974, 2130968975, 2130968977, 2130968978, 2130968996, 2130968998, 2130968999, 2130969000,
            2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007
        });
        // Like styleableT and styleableW1, holds a single value.
        styleableQ0 = (new int[] {
            2130968620
        });
        styleableS0 = (new int[] {
            16843016, 2130968695, 2130968696, 2130968697
        });
        styleableT0 = (new int[] {
            16843015, 2130968645, 2130968652, 2130968653
        });
        styleableU0 = (new int[] {
            2130968625, 2130968626, 2130968638, 2130968705, 2130968749, 2130968786, 2130968921, 2130968954
        });
        // Nine entries; its first value also opens styleableQ1.
        styleableV0 = (new int[] {
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968740, 2130968742, 2130968848, 2130968915
        });
        styleableF0 = (new int[] {
            16842931, 16842996, 16842997, 16843137
        });
        styleableG0 = (new int[] {
            16843436, 16843437
        });
        // Six entries, at indices 0 to 5. Five of them also occur in styleableQ00, but 16843232
        // does not, because styleableQ00 holds 16843233 in its place.
        styleableJ0 = (new int[] {
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
        });
        // 23 entries, at indices 0 to 22.
        styleableQ00 = (new int[] {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
            16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968610,
            2130968622, 2130968718, 2130968793, 2130968794, 2130968869, 2130968914, 2130968979
        });
        // Nine entries; it starts with the value that styleableO0 holds second.
        styleableO1 = (new int[] {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968884,
            2130968929
        });
        // Three entries; its first value is also the second value of styleableB1.
        styleableT1 = (new int[] {
            16843126, 16843465, 2130968870
        });
        // Written without the parentheses the other assignments use, and it yields the same kind
        // of one-element array.
        styleableW1 = new int[] {
            2130968927
        };
        styleableX1 = (new int[] {
            2130968871, 2130968874
        });
        // 17 entries, at indices 0 to 16.
        styleableA1 = (new int[] {
            16842970, 16843039, 16843296, 16843364, 2130968701, 2130968717, 2130968735, 2130968787,
            2130968795, 2130968812, 2130968887, 2130968888, 2130968899, 2130968900, 2130968930, 2130968936,
            2130968997
        });
        // Five entries; its last value also appears in styleableA and styleableQ1.
        styleableB1 = (new int[] {
            16842930, 16843126, 16843131, 16843362, 2130968882
        });
        // 14 entries; its third value is the one that opens styleableJ.
        styleableC1 = (new int[] {
            16843044, 16843045, 16843074, 2130968916, 2130968924, 2130968937, 2130968938, 2130968940,
            2130968955, 2130968956, 2130968957, 2130968980, 2130968981, 2130968982
        });
        // 16 entries. Its last four values also appear, in the same order, among the last six
        // values of styleableW2.
        styleableD1 = (new int[] {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
            16843107, 16843108, 16843692, 16844165, 2130968773, 2130968782, 2130968941, 2130968952
        });
        // 30 entries, at indices 0 to 29.
        styleableQ1 = (new int[] {
            16842927, 16843072, 2130968646, 2130968703, 2130968704, 2130968719, 2130968720, 2130968721,
            2130968722, 2130968723, 2130968724, 2130968837, 2130968838, 2130968847, 2130968862, 2130968864,
            2130968865, 2130968882, 2130968932, 2130968933, 2130968934, 2130968963, 2130968964, 2130968965,
            2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971
        });
        // Five entries; its second value is also the first value of styleableA1.
        styleableU2 = (new int[] {
            16842752, 16842970, 2130968872, 2130968873, 2130968953
        });
        styleableV2 = (new int[] {
            16842964, 2130968636, 2130968637
        });
        // Three entries; its first value also occurs in styleableJ0, and its second in styleableD.
        styleableZ2 = (new int[] {
            16842960, 16842994, 16842995
        });
    }
}
