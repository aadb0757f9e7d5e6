/*
 * Codes are ordinals: DOWN_0 to DOWN_7 are 0 to 7 and UP_0 to UP_7 are 8 to 15; any other code
 * makes fromCode throw.
 */
package knx.types.datetime;

public enum DirectionLevel {
    DOWN_0, DOWN_1, DOWN_2,
    DOWN_3, DOWN_4, DOWN_5,
    DOWN_6, DOWN_7, UP_0,
    UP_1, UP_2, UP_3,
    UP_4, UP_5, UP_6,
    UP_7;

    public static DirectionLevel fromCode(int code) {
        return DirectionLevel.values()[code];
    }

    public int getCode() {
        return ordinal();
    }
}
