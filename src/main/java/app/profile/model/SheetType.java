package app.profile.model;

/**
 * Sheet styles for a profile. Profile.setSheetType rejects null.
 */
public enum SheetType {
    STATIC_SHEET, MOVING_SHEET, TILES;
}
