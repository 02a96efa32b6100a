// Stand-in for WhirlyGlobe-Maply's LabelInfo: not the real library; keeps the label style values it is given.
package com.mousebird.maply;

import android.graphics.Typeface;

/**
 * WhirlyGlobe-Maply's LabelInfo hands each setter's value to native code, but here the values are
 * only stored in package fields.
 */
public class LabelInfo {
  public static final int LabelPriorityDefault = 60000, LayoutAbove = 1 << 3, LayoutBelow = 1 << 4, LayoutCenter = 1 << 5;
  float fontSize, fade, outlineSize, layoutImportance;
  Typeface typeface;
  int textColor, outlineColor, drawPriority, layoutPlacement;
  boolean enable = true;

  public void setFontSize(float v) { fontSize = v; }

  public void setFade(float v) { fade = v; }

  public void setTypeface(Typeface v) { typeface = v; }

  public void setOutlineSize(float v) { outlineSize = v; }

  public void setTextColor(int v) { textColor = v; }

  public void setOutlineColor(int v) { outlineColor = v; }

  public void setDrawPriority(int v) { drawPriority = v; }

  public void setLayoutPlacement(int v) { layoutPlacement = v; }

  public void setLayoutImportance(float v) { layoutImportance = v; }

  public void setEnable(boolean v) { enable = v; }
}
