/*
 * Fixed set of three finish values with no attached data.
 */
package app.profile.model;

public enum WoodFinish {
  POLISHED,
  BROWN,
  WHITE,
}
