/*
 * Two constants, ADDRESS and ENTRANCE; @Keep retains them during code shrinking.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import androidx.annotation.Keep;

@Keep
public enum NonSelectionCustomEditText$Type
{
  ADDRESS,
  ENTRANCE
}
