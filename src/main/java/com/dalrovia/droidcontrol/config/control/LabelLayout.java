/*
 * Immutable value that sets how a label's text is placed and styled: horizontal and vertical
 * alignment, font size, bold and underline. All five are fixed at construction and compared one by
 * one in equals.
 */
package com.dalrovia.droidcontrol.config.control;

public class LabelLayout {

    public static enum HorizontalAlignment {
        LEFT,
        CENTER,
        RIGHT;
    }

    public static enum VerticalAlignment {
        TOP,
        CENTER,
        BOTTOM;
    }

    public static enum FontSize {
        SMALL,
        MEDIUM,
        LARGE;
    }

    private final HorizontalAlignment horizontalAlignment;
    private final VerticalAlignment verticalAlignment;
    private final FontSize fontSize;
    private final boolean boldText;
    private final boolean underlined;

    public LabelLayout(
            HorizontalAlignment horizontal,
            VerticalAlignment vertical,
            FontSize fontSize,
            boolean bold,
            boolean underlined) {
        this.horizontalAlignment = horizontal;
        this.verticalAlignment = vertical;
        this.fontSize = fontSize;
        this.boldText = bold;
        this.underlined = underlined;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LabelLayout) {
            LabelLayout other = (LabelLayout) obj;
            // Enum fields are compared with ==, which is enough because each constant exists only
            // once.
            return other.horizontalAlignment == horizontalAlignment
                && other.verticalAlignment == verticalAlignment
                && other.fontSize == fontSize
                && other.boldText == boldText
                && other.underlined == underlined;
        }
        // Any object that is not a LabelLayout falls back to Object identity, so the result is
        // false, including for null.
        return super.equals(obj);
    }

    public LabelLayout() {
        this.horizontalAlignment = HorizontalAlignment.LEFT;
        this.verticalAlignment = VerticalAlignment.BOTTOM;
        this.fontSize = FontSize.MEDIUM;
        this.boldText = false;
        this.underlined = false;
    }
}
