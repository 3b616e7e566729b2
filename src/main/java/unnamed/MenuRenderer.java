/*
 * Draws menu screens from layout tables and handles scrolling lists and scrolling text. A table
 * from GameProgress.getLayoutTable is a short array of (type, parameter) pairs. drawLayout walks
 * each table twice through layoutItems: first it measures the summed fixed heights, then it draws.
 * layoutEntry handles one pair at a time and passes a shared cursor (layoutState) from each entry
 * to the next. Types 22, 27 and 29 carry weights and split the height the fixed entries leave
 * over. configureList sets the list state, a type-27 entry reads it when drawn, and moveSelection
 * ignores input until such a draw has set windowSize. init must run before the soft keys are drawn
 * or advanced.
 */
package unnamed;

public final class MenuRenderer {
   public static int menuWidth;
   /**
    * Font height plus 2, set by init; sizes the type-20 bar and the type-21 button.
    */
   public static int itemHeight;
   /**
    * Font height captured by init; the line spacing for type 16/17 text and for the table rows of
    * types 31, 33 and 36.
    */
   public static int lineHeight;
   /**
    * Set to 172 by init; drawIconAt uses it as the wrap width for prepared text.
    */
   public static int panelHeight;
   /**
    * First row shown by drawListWithLabels; it is kept between calls, so the window only moves
    * when the selected item leaves it.
    */
   public static int scrollOffset;
   /**
    * 216 after init; the width forced on type-4 panels, which are then centred on the 240-pixel
    * screen.
    */
   private static int panelWidth;
   private static int textWrapWidth;
   /**
    * Number of text lines the type-28 box shows and the limit used for lineScroll; init sets it
    * once from the font height.
    */
   private static int visibleRows;
   /**
    * Index of the first visible row of the list set up by configureList.
    */
   private static int scrollTop;
   /**
    * Rows that fit in the list box, written each time a type-27 list is drawn. The value -1 left
    * by configureList makes moveSelection do nothing.
    */
   private static int windowSize;
   /**
    * Selected list item, or -1 when the list only scrolls and has no selection.
    */
   private static int selectedIndex;
   private static int itemCount;
   /**
    * Pixel height of one row, used only to work out how many rows fit in the list box.
    */
   private static int listRowHeight;
   /**
    * First prepared text line shown by the type-28 box; updateLineScroll keeps it within 0 ..
    * getLineCount() - visibleRows.
    */
   public static int lineScroll;
   /**
    * Text ids reached through getLabel with ids -13 to -23. A stored value of 4 hides the label.
    */
   private static short[] labelSlots = new short[11];
   /**
    * Receives the box that AnimData.findBox reports for the corners of style-3 panels: x and y
    * offsets, then width and height.
    */
   private static int[] frameRect = new int[4];
   // x, y, width, height, entry parameter
   private static int[] layoutState = new int[6];
   /**
    * Created by init. updateSoftKeys puts each key back on animation 188 or 190 once the animation
    * set by updateLeftSoftKey or updateRightSoftKey stops.
    */
   public static AnimState leftSoftKey;
   public static AnimState rightSoftKey;
   /**
    * Drawn twice, each copy clipped, at the top corners of style-3 panels.
    */
   public static AnimState cornerIcon;
   /**
    * Key-repeat timer shared by moveSelection and updateLineScroll. A release sets it to -1, which
    * blocks repeating until the next press.
    */
   public static int holdTimer = 0;

   /**
    * Lays out table id over the full 240 by 285 area.
    */
   public static void drawFrame(int id) {
      drawLayout(id, 0, 0, 240, 285);
   }

   /**
    * Starts top pixels down and shrinks the height by the same amount, so the bottom edge stays at
    * 285.
    */
   public static void drawFrameOffset(int id, int top) {
      drawLayout(id, 0, top, 240, 285 - top);
   }

   /**
    * Must run before any drawing: it creates the soft-key animations and sizes rows and text from
    * the current font.
    */
   public static void init() {
      lineHeight = GameController.getFontHeight();
      panelWidth = 216;
      panelHeight = 172;
      // textWrapWidth is 85% of the panel width minus the scrollbar strip. Example: 216 * 17 / 20 =
      // 183, minus the scrollbar width.
      textWrapWidth = panelWidth * 17 / 20 - getScrollbarWidth();
      menuWidth = 192;
      // With a font height of 15 this gives 12 lines.
      visibleRows = 180 / GameController.getFontHeight();
      itemHeight = GameController.getFontHeight() + 2;
      leftSoftKey = new AnimState();
      rightSoftKey = new AnimState();
      leftSoftKey.setAnimation(188, 4);
      rightSoftKey.setAnimation(190, 4);
   }

   /**
    * The second argument is passed on as given. updateSoftKeys restores animation 188 on this key
    * once AnimState reports that it has stopped.
    */
   public static void updateLeftSoftKey() {
      leftSoftKey.setAnimation(187, 16);
   }

   public static void updateRightSoftKey() {
      rightSoftKey.setAnimation(189, 16);
   }

   /**
    * Advances both keys by delta. A key whose animation has stopped is restarted on 188 or 190, so
    * animations 187 and 189 play and then give way to them.
    */
   public static void updateSoftKeys(int delta) {
      leftSoftKey.advance(delta);
      rightSoftKey.advance(delta);
      if (!leftSoftKey.isAnimating()) {
         leftSoftKey.setAnimation(188, 20);
      }

      if (!rightSoftKey.isAnimating()) {
         rightSoftKey.setAnimation(190, 20);
      }

   }

   /**
    * slot must be 0 to 10, the size of labelSlots; value is cut to a short.
    */
   public static void setLabelSlot(int slot, int value) {
      labelSlots[slot] = (short)value;
   }

   /**
    * Measures the row first, then places it. A row with no weight is centred vertically: with
    * height 285 and content 185, it starts 50 pixels below y. A weighted row starts at y, and its
    * weighted entries share the height minus the content. Both passes start at x 0 with width 240.
    */
   public static void drawLayout(int id, int x, int y, int width, int height) {
      short[] row = GameProgress.getLayoutTable(id);
      int[] state = layoutState;
      state[0] = 0;
      state[1] = y;
      state[2] = 240;
      state[3] = 0;
      // The measure pass leaves the summed fixed height in state[3] and moves the cursor, so x and
      // width are set again before drawing.
      layoutItems(true, row, state);
      state[0] = 0;
      state[2] = 240;
      int contentHeight = state[3];
      if (weightOfRow(row) != 0) {
         state[1] = y;
         state[3] = height - contentHeight;
      } else {
         state[1] = y + (height - contentHeight >> 1);
         state[3] = contentHeight;
      }

      layoutItems(false, row, state);
   }

   /**
    * Runs every pair through layoutEntry in measure mode to sum fixed heights and weights. In draw
    * mode it then walks the pairs a second time, and each entry starts where the previous one left
    * the cursor.
    */
   private static void layoutItems(boolean measure, short[] row, int[] state) {
      int x = state[0];
      int y = state[1];
      int width = state[2];
      int height = state[3];
      int fixedHeight = 0;
      int weightSum = 0;
      int length = row.length;

      // This loop changes state while it measures, which is why draw mode restores x, y and width
      // before its own pass.
      for(int i = 0; i < length; i += 2) {
         short type = row[i];
         short param = row[i + 1];
         state[4] = param;
         layoutEntry(true, type, state);
         int entryHeight = state[3];
         weightSum += weightOf(type, param);
         fixedHeight += entryHeight;
      }

      if (!measure) {
         int remaining = height;
         // For a weighted row, the height passed in is only the leftover, so adding the fixed
         // height back gives the full span.
         if (weightSum > 0) {
            remaining = height + fixedHeight;
         }

         state[0] = x;
         state[1] = y;
         state[2] = width;
         int used = 0;
         for(int i = 0; i < length; i += 2) {
            short type = row[i];
            short param = row[i + 1];
            state[4] = param;
            int weight;
            if ((weight = weightOf(type, param)) != 0) {
               // Weighted entries split the leftover in proportion: a leftover of 100 with weights
               // 1 and 3 gives 25 and 75.
               state[3] = height * weight / weightSum;
               layoutEntry(measure, type, state);
            } else {
               // Unweighted entries are offered all the space not yet used below them, and they
               // report back only what they take.
               state[3] = remaining - used;
               layoutEntry(measure, type, state);
            }

            used += state[3];
         }
      }

      // Measure mode reports only the summed fixed height, with no weighted share added; drawLayout
      // relies on this to place its content.
      if (measure) {
         state[3] = fixedHeight;
         return;
      }

      // Draw mode reports the full span. For a weighted row started by drawLayout, this equals the
      // height drawLayout was given.
      state[3] = height + fixedHeight;
   }

   /**
    * Weight of one pair: a type-22 spacer weighs its parameter, a type-27 list weighs 1, and a
    * type-29 nested row weighs the sum of its own pairs. Every other type weighs 0.
    */
   private static int weightOf(int type, int param) {
      int count = 0;
      if (type == 22) {
         return param;
      }

      if (type == 27) {
         count = 1;
      } else if (type == 29) {
         count = weightOfRow(GameProgress.getLayoutTable(param));
      }

      return count;
   }

   /**
    * Sums weightOf over the pairs; nested rows recurse through weightOf.
    */
   private static int weightOfRow(short[] row) {
      int count = 0;
      int length = row.length;

      for(int i = 0; i < length; i += 2) {
         count += weightOf(row[i], row[i + 1]);
      }

      return count;
   }

   // Draws or measures one entry; advance is the height the entry takes up.
   private static void layoutEntry(boolean measure, int type, int[] state) {
      // Reads the box, draws it in draw mode, and writes back the moved cursor. Most container
      // types move x, y and width inward, so the entries after them are drawn inside them. Types
      // that take no height leave advance at 0.
      int x = state[0];
      int y = state[1];
      int width = state[2];
      int height = state[3];
      int param = state[4];
      int advance = 0;
      switch(type) {
      // Outline only; the entry takes no height.
      case 0:
         if (!measure) {
            AnimData.setPaletteColor(0);
            GameController.drawRect(x, y, width, height);
         }
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         // Type 4 ignores the given width and centres a panel panelWidth wide: (240 - 216) / 2 =
         // 12.
         if (type == 4) {
            width = panelWidth;
            x = 240 - width >> 1;
         }

         if (!measure) {
            drawPanel(x, y, width, height, param, type);
         }

         // Content starts 21 below the panel top and 4 in from each side. The advance of 25 counts
         // the 21 above plus 4 below.
         x += 4;
         y += 21;
         width -= 8;
         advance = 25;
         break;
      case 5:
         // Draws a 6-pixel frame inside the given box and sets the clip to 0, 0, 240, 300, which
         // stays in place afterwards.
         if (!measure) {
            GameController.setClip(0, 0, 240, 300);
            AnimData.setPaletteColor(77);
            GameController.fillRect(x, y, width, 6);
            GameController.fillRect(x, y + height - 6, width, 6);
            GameController.fillRect(x, y + 6, 6, height - 12);
            GameController.fillRect(x + width - 6, y + 6, 6, height - 12);
         }
         break;
      case 6:
         if (!measure) {
            drawBox(x, y, width, height);
         }

         // Inset 8 on each side, so the advance covers 8 above plus 8 below.
         x += 8;
         y += 8;
         width -= 16;
         advance = 16;
         break;
      case 7:
         if (!measure) {
            drawBorder(x, y, width, height);
         }

         // Inset 4 on each side; the advance covers 4 above plus 4 below.
         x += 4;
         y += 4;
         width -= 8;
         advance = 8;
         break;
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14: {
         CompactText labelText;
         // Labels take no height, and a null from getLabel (a label slot holding 4) draws nothing.
         // Types 10 and 13 align to the right edge, 11 and 14 to the centre, and the rest to the
         // left edge.
         if (!measure && (labelText = getLabel(param)) != null) {
            int textX = x;
            int textY = y + 1;
            int anchor = 20;
            if (type != 10 && type != 13) {
               if (type == 11 || type == 14) {
                  textX = x + (width >> 1);
                  anchor = 17;
               }
            } else {
               textX = x + width;
               anchor = 24;
            }

            GameController.drawText(labelText, 0, textX, textY, anchor);
         }
         break;
      }
      case 15:
         // A one-line gap, one font height tall.
         advance = GameController.getFontHeight();
         y += advance;
         break;
      case 16:
      case 17:
         // The height covers at least param lines: param 3 with 5 prepared lines and lineHeight 15
         // gives 75. In draw mode, type 17 uses the whole offered height instead and centres the
         // text in it, while its measure still reports the line-based height.
         advance = Math.max(param, GameController.getLineCount()) * lineHeight;
         if (!measure) {
            if (type == 17) {
               advance = height;
            }

            GameController.drawPreparedCentered(0, x + (width >> 1), y + (advance >> 1));
         }

         y += advance;
         break;
      case 18:
         advance = 1;
         // A one-pixel rule in colour param, inset 1 on the left and 2 on the right.
         if (!measure) {
            AnimData.setPaletteColor(param);
            GameController.fillRect(x + 1, y, width - 3, 1);
         }

         y++;
         break;
      case 19: {
         // Fills from 3 below y down to pixel 282. Measure reports the offered height, and draw
         // reports the offered height minus the fill. The entries after it start at the fill top,
         // at x 0 and full width.
         int areaTop = y + 3;
         int areaHeight = 282 - areaTop;
         if (!measure) {
            AnimData.setPaletteColor(77);
            GameController.fillRect(0, y, 240, 3);
            AnimData.setPaletteColor(76);
            GameController.fillRect(0, areaTop, 240, areaHeight);
            y = areaTop;
            advance = height - areaHeight;
         } else {
            advance = height;
            y = areaTop;
         }

         x = 0;
         width = 240;
         break;
      }
      case 20:
         if (!measure) {
            int barY;
            int barHeight;
            // On menu page 9 the bar sits at the fixed y 255 with height 11; otherwise it starts
            // at y and is itemHeight + 2 tall. It takes no height either way.
            if (Cursor.menuPage == 9) {
               barY = 255;
               barHeight = 11;
            } else {
               barY = y;
               barHeight = itemHeight + 2;
            }

            AnimData.setPaletteColor(77);
            GameController.fillRect(0, barY, 240, 1);
            GameController.fillRect(0, barY + barHeight - 1, 240, 1);
            AnimData.setPaletteColor(1);
            GameController.fillRect(0, barY + 1, 240, barHeight - 2);
            // The two arrows sit 25 pixels apart, around the right edge of the box.
            int leftArrowX = x + width - 25 + 3;
            int rightArrowX = x + width + 3;
            int arrowY;
            if (Cursor.menuPage == 9) {
               arrowY = barY + 1;
            } else {
               arrowY = y + 4;
            }

            AnimData.drawFrame(258, 0, leftArrowX, arrowY);
            AnimData.drawFrame(257, 0, rightArrowX, arrowY);
         }
         break;
      case 21: {
         // The button box is four fifths of the width and centred: a width of 200 gives a box 160
         // wide at x + 20. The label is centred in it.
         int boxHeight = itemHeight + 8;
         if (!measure) {
            int boxWidth = (width << 2) / 5;
            int boxX;
            drawBox(boxX = x + (width - boxWidth >> 1), y, boxWidth, boxHeight);
            GameController.drawText(getLabel(param), 0, boxX + (boxWidth >> 1), y + (boxHeight >> 1) + 2, 3);
         }

         advance = boxHeight;
         y += boxHeight;
         break;
      }
      case 22:
         // Takes no height when measured, so in draw mode it takes exactly the weighted share it
         // was given.
         if (!measure) {
            advance = height;
            y += height;
         }
         break;
      case 23:
         // Inset on all sides by param; the advance counts the top and the bottom.
         x += param;
         width -= param << 1;
         y += param;
         advance = param << 1;
         break;
      case 24:
         // Horizontal inset only; no height taken.
         x += param;
         width -= param << 1;
         break;
      case 25:
         // Moves down param but advances 2 * param, which reserves param below as well.
         y += param;
         advance = param << 1;
         break;
      case 26:
         // A plain vertical gap of param pixels.
         advance = param;
         y += param;
         break;
      case 27:
         // The list takes no height when measured and fills the share it is given in draw mode.
         // Room on the right is kept for the scrollbar. The inner area sits 2 in from the top-left
         // and 1 in from the bottom-right.
         if (!measure) {
            int listKind = param;
            int boxY = y;
            int boxX = x;
            int boxWidth = width - getScrollbarWidth();
            int innerX = boxX + 2;
            int innerY = boxY + 2;
            int innerWidth = boxWidth - 2 - 1;
            int innerHeight = height - 2 - 1;
            drawBox(boxX, boxY, boxWidth, height);
            // listRowHeight is the row height given to configureList, so rows is how many rows
            // fit. With listRowHeight 38 and an inner height of 190, rows is 5.
            int rows = innerHeight / listRowHeight;
            windowSize = rows;
            // Keeps the selection visible. With 5 rows, scrollTop 0 and selected 7, the top
            // becomes 7 - 5 + 1 = 3; a selection above the window becomes the top row. With no
            // selection, scrollTop stays as moveSelection set it.
            if (selectedIndex != -1) {
               int selected = selectedIndex;
               int top = scrollTop;
               if (selected < top) {
                  top = selected;
               } else if (selected >= top + rows) {
                  top = Math.max(0, selected - rows + 1);
               }

               scrollTop = top;
            }

            drawScrollbar(boxX + boxWidth, boxY, height, scrollTop, rows, itemCount, true);
            // The clip is saved so that row drawing can be confined to the inner area and then
            // restored.
            int clipX = GameController.getClipX();
            int clipY = GameController.getClipY();
            int clipWidth = GameController.getClipWidth();
            int clipHeight = GameController.getClipHeight();
            GameController.setClip(innerX, innerY, innerWidth, innerHeight);
            // Kinds 0, 1, 3, 5, 6, 7 and 9 are drawn by Cursor or GameScreen; kinds 2, 4 and 8 are
            // achievement rows drawn here.
            switch(listKind) {
            case 0:
               Cursor.drawMenuRows(innerX, innerY, innerWidth, innerHeight);
               break;
            case 1:
               Cursor.drawLookRows(innerX, innerY, innerWidth, innerHeight);
               break;
            case 2:
            case 4:
            case 8: {
               // Rows here are 38 pixels apart, whatever listRowHeight holds. The icon sits in a
               // column left of a divider and is centred on the row by 19 minus half its height;
               // the text is drawn on the row's midline.
               int iconX = innerX + 3;
               int iconSize = AnimData.getFrameHeight(193, 0);
               int dividerX = innerX + iconSize + 6;
               int iconOffsetY = 19 - (iconSize >> 1);
               int textX = dividerX + 3;
               int textWidth = innerX + innerWidth - textX - 3;
               AnimData.setPaletteColor(75);
               GameController.fillRect(dividerX, innerY, 1, innerHeight);
               int rowY = innerY;
               int rowIndex = 0;
               int index = scrollTop;

               // Draws rows from scrollTop until the area or the items run out; the clip cuts the
               // last row if it overflows.
               while(rowY < innerY + innerHeight && index < itemCount) {
                  int label;
                  int iconAnim;
                  int iconFrame = 0;
                  if (listKind == 2) {
                     // Kind 2 lists completed entries first, then unlocked but uncompleted ones,
                     // then locked ones. With completed 2 and unlocked 5, index 3 picks the second
                     // unlocked, uncompleted entry in table order.
                     int tableSize = GameProgress.scoreTable.getAchievementCount();
                     int unlocked = GameProgress.countUnlocked();
                     int completed = GameProgress.countCompleted();
                     int completedSeen = 0;
                     int otherSeen = 0;
                     int slot = -1;

                     // completed entries come first, then the other unlocked ones;
                     // past the unlocked count the next locked entry is taken
                     for(int i = 0; i < tableSize; i++) {
                        // An index at or past the unlocked count stops at the first entry in table
                        // order that is not marked unlocked.
                        if (!GameProgress.isMarkedUnlocked(i) && index >= unlocked) {
                           slot = i;
                           break;
                        }

                        if (!GameProgress.isMarkedUnlocked(i)) {
                           continue;
                        }

                        if (GameProgress.isMarkedCompleted(i)) {
                           if (completedSeen == index) {
                              slot = i;
                              break;
                           }

                           completedSeen++;
                        } else {
                           if (otherSeen == index - completed && index >= completed) {
                              slot = i;
                              break;
                           }

                           otherSeen++;
                        }
                     }

                     // If the search finds nothing, slot stays -1 and that value is passed to
                     // isMarkedUnlocked as it is.
                     if (GameProgress.isMarkedUnlocked(slot)) {
                        // Unlocked rows show their own label, with icon frame 1 when completed and
                        // 0 otherwise. Locked rows show text 479 with frame 2.
                        label = GameProgress.scoreTable.getAchievementLabel(slot);
                        iconAnim = 193;
                        if (GameProgress.isMarkedCompleted(slot)) {
                           iconFrame = 1;
                        }
                     } else {
                        label = 479;
                        iconAnim = 193;
                        iconFrame = 2;
                     }
                  } else if (listKind == 8) {
                     // Kind 8 walks completed entries through findCompleted; a result of -1
                     // switches the icon to animation 77.
                     int slot = GameProgress.scoreTable.findCompleted(index);
                     label = GameProgress.scoreTable.getAchievementLabel(slot);
                     iconAnim = 219;
                     if (slot == -1) {
                        iconAnim = 77;
                     }
                  } else {
                     // Kind 4 goes by place order, with icon frame 1 marking completion.
                     int entry = GameProgress.scoreTable.achievementByPlace(index);
                     label = GameProgress.scoreTable.getAchievementLabel(entry);
                     iconAnim = 193;
                     if (GameProgress.scoreTable.isCompletedByPlace(index)) {
                        iconFrame = 1;
                     } else {
                        iconFrame = 0;
                     }
                  }

                  // rowIndex picks the text cache slot and counts from 0 on each draw of the
                  // visible rows.
                  GameController.drawCachedText(rowIndex, label, 0, textWidth, textX, rowY + 19, 6);
                  AnimData.drawFrame(iconAnim, iconFrame, iconX, rowY + iconOffsetY);
                  rowIndex++;
                  rowY += 38;
                  index++;
                  // The separator goes at the top of the next row, under the row just drawn.
                  drawSeparator(innerX, rowY, innerWidth);
               }
               break;
            }
            case 3:
               GameScreen.drawCharacterNames(innerX, innerY, innerWidth, innerHeight);
               break;
            case 5:
            case 6:
            case 9:
               GameScreen.drawMenuEntries(innerX, innerY, innerWidth, innerHeight, listKind);
               break;
            case 7:
               GameScreen.drawObjectNames(innerX, innerY, innerWidth, innerHeight);
               break;
            default:
               break;
            }

            GameController.setClip(clipX, clipY, clipWidth, clipHeight);
            advance = height;
            y += height;
         }
         break;
      case 28: {
         // The box holds between 5 and visibleRows lines, padded by 8 at top and bottom. With font
         // 15 and 3 lines it is 15 * 5 + 16 = 91; with 20 lines and visibleRows 12 it is 196.
         int boxHeight = GameController.getFontHeight() * Math.max(5, Math.min(GameController.getLineCount(), visibleRows)) + 16;
         // Measure reports the box height, while draw keeps the height it was given as its
         // advance.
         if (measure) {
            state[3] = boxHeight;
         } else {
            int boxX = state[0];
            int boxWidth = state[2] - getScrollbarWidth();
            int boxY = state[1];
            int textX = boxX + 8;
            int textY = boxY + 8;
            int scrollbarX = boxX + boxWidth;
            drawBox(boxX, boxY, boxWidth, boxHeight);
            // Shows visibleRows lines starting at lineScroll, with a scrollbar just right of the
            // box.
            GameController.drawPreparedLines(0, textX, textY, lineScroll, visibleRows);
            drawScrollbar(scrollbarX, boxY, boxHeight, lineScroll, visibleRows, GameController.getLineCount(), true);
         }

         advance = state[3];
         y += advance;
         break;
      }
      case 29:
         // A nested row. The locals keep this entry's x and width, so insets made inside the
         // nested row do not carry over to the entries after it; only y moves, by the nested row's
         // height.
         layoutItems(measure, GameProgress.getLayoutTable(param), state);
         advance = state[3];
         y += advance;
         break;
      case 30:
         advance = Cursor.drawNameEntry(measure, x, y, width);
         y += advance;
         break;
      case 31:
      case 33:
      case 36: {
         int rows;
         // Type 36 makes room for the chosen slot's rows plus a title row; types 31 and 33 make
         // room for a title plus 5 rows. With lineHeight 15 the box is 8 + 6 * 15 = 98 high.
         if (type == 36) {
            rows = GameProgress.scoreTable.rowCount(GameScreen.getSelectedSlot()) + 1;
         } else {
            rows = 6;
         }

         int boxHeight = 8 + rows * lineHeight;
         if (!measure) {
            int slot = 0;
            int entryCount = 5;
            if (type == 36) {
               slot = GameScreen.getSelectedSlot();
               entryCount = GameProgress.scoreTable.rowCount(slot);
            }

            drawBorder(x, y, width, boxHeight);
            int textX = x + 4;
            int titleY = y + 4;
            int valueX = textX + 12;
            // Rows start one line plus 2 below the title. An empty entry is shown as an underline
            // lineHeight - 2 below its row top.
            int rowY = titleY + lineHeight + 2;
            int underlineOffset = lineHeight - 2;
            int halfWidth = width >> 1;
            int title = 499;
            // Type 31 uses title text 600; types 33 and 36 use 499.
            if (type == 31) {
               title = 600;
            }

            GameController.drawString(title, 0, textX, titleY, 20);
            // The returned buffer is discarded; calling nextScratch here moves on to a fresh
            // buffer before the row labels are built.
            GameController.nextScratch();

            for(int row = 0; row < entryCount; row++) {
               // Each row label is its 1-based number followed by text 10, built in a fresh
               // scratch buffer.
               CompactText text = GameController.nextScratch();
               GameController.appendNumber(row + 1);
               GameController.appendTextId(10);
               GameController.drawText(text, 0, textX, rowY, 20);
               int entry = GameProgress.scoreTable.entryAt(slot, row);
               // Type 36 shows only collected entries; any other entry falls back to the
               // underline.
               if (type == 36 && !GameProgress.scoreTable.isCollected(slot, entry)) {
                  entry = -1;
               }

               if (entry != -1) {
                  GameController.drawString(GameProgress.scoreTable.getEntryLabel(entry), 0, valueX, rowY, 20);
               } else {
                  AnimData.setPaletteColor(0);
                  GameController.fillRect(valueX, rowY + underlineOffset, width - halfWidth, 1);
               }

               rowY += lineHeight;
            }
         }

         advance = boxHeight;
         y += advance;
         break;
      }
      case 32:
         // For types 32, 35 and 38 the delegate returns the advance, while y moves by a fixed 41,
         // 40 or 18.
         advance = GameScreen.drawRecordPanel(measure, x, y + 1, width);
         y += 41;
         break;
      case 34:
         // The delegate both draws and returns the height the bars take.
         advance = GameScreen.drawNeedBars(measure, x, y, width, param);
         y += advance;
         break;
      case 35:
         advance = GameScreen.drawDetailPanel(measure, x, y, width);
         y += 40;
         break;
      case 38:
         advance = GameScreen.drawPricePanel(measure, x, y, width);
         y += 18;
         break;
      default:
         break;
      }

      state[0] = x;
      state[1] = y;
      state[2] = width;
      state[3] = advance;
   }

   /**
    * Style 39 draws only the footer frame. Style 4 draws the footer and the cap, with no outline
    * or fill. Other styles draw the cap, a one-pixel outline below it and a fill in colour 76.
    * Style 2 adds both soft keys at the top corners, and style 3 adds cornerIcon at both top
    * corners.
    */
   public static void drawPanel(int x, int y, int width, int height, int titleId, int style) {
      boolean plain = style == 39;
      if (style == 4 || plain) {
         drawFooter(x, y, width, height);
      }

      int clipX = GameController.getClipX();
      int clipY = GameController.getClipY();
      int clipWidth = GameController.getClipWidth();
      int clipHeight = GameController.getClipHeight();
      int capWidth = AnimData.getFrameWidth(212, 0);
      int capHeight = AnimData.getFrameHeight(212, 0);
      if (!plain) {
         AnimData.drawFrame(212, 0, x, y);
         // The middle cap frame is drawn once and clipped to the gap between the two end frames,
         // so it is cut to whatever width the panel has.
         AnimData.drawFrame(212, 2, x + width - capWidth, y);
         GameController.setClip(x + capWidth, clipY, width - (capWidth << 1), clipHeight);
         AnimData.drawFrame(212, 1, x + capWidth, y);
         GameController.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      if (style != 4 && !plain) {
         AnimData.setPaletteColor(0);
         GameController.fillRect(x, y + capHeight, 1, height - capHeight);
         GameController.fillRect(x + width - 1, y + capHeight, 1, height - capHeight);
         GameController.fillRect(x, y + height - 1, width, 1);
         AnimData.setPaletteColor(76);
         GameController.fillRect(x + 1, y + capHeight, width - 2, height - capHeight - 1);
      }

      if (titleId != -1) {
         int textX = x + (width >> 1);
         // The title is centred in the cap: its vertical offset is half the difference between the
         // cap height and the font height.
         int textY = y + (capHeight - GameController.getFontHeight() >> 1);
         GameController.drawText(getLabel(titleId), 0, textX, textY, 17);
      }

      if (style == 2) {
         int keyY = y + 3;
         int leftX = x + 4;
         int rightX = x + width - 4;
         leftSoftKey.draw(leftX, keyY);
         rightSoftKey.draw(rightX, keyY);
      }

      if (style == 3) {
         int[] rect = frameRect;
         // findBox fills rect with a box from animation 264. Each copy of cornerIcon is clipped to
         // that box: the first at the left, the second moved to the right edge.
         AnimData.findBox(rect, 264, 0, 0);
         GameController.setClip(x + rect[0], y + rect[1], rect[2], rect[3]);
         cornerIcon.draw(x, y);
         GameController.setClip(x + width - rect[2] + rect[0], y + rect[1], rect[2], rect[3]);
         cornerIcon.draw(x + width - rect[2], y);
         GameController.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   /**
    * Draws a nine-part frame from sprite frames. Frames 0, 2, 6 and 4 are the top-left, top-right,
    * bottom-left and bottom-right corners; 7 and 3 are the left and right edges; 1 and 5 are the
    * top and bottom edges. Edges are drawn once and clipped to the span between corners, not
    * tiled. A fillColor of -1 leaves the middle unfilled, and the caller's clip is restored.
    */
   public static void drawButtonFrame(int x, int y, int width, int height, int sprite, int fillColor) {
      int clipX = GameController.getClipX();
      int clipY = GameController.getClipY();
      int clipWidth = GameController.getClipWidth();
      int clipHeight = GameController.getClipHeight();
      int cornerWidth = AnimData.getFrameWidth(sprite, 0);
      int cornerHeight = AnimData.getFrameHeight(sprite, 0);
      int innerX = x + cornerWidth;
      int rightX = x + width - cornerWidth;
      int innerWidth = width - (cornerWidth << 1);
      int innerY = y + cornerHeight;
      int bottomY = y + height - cornerHeight;
      int innerHeight = height - (cornerHeight << 1);
      AnimData.drawFrame(sprite, 0, x, y);
      AnimData.drawFrame(sprite, 2, rightX, y);
      AnimData.drawFrame(sprite, 6, x, bottomY);
      AnimData.drawFrame(sprite, 4, rightX, bottomY);
      GameController.setClip(clipX, innerY, clipWidth, innerHeight);
      AnimData.drawFrame(sprite, 7, x, innerY);
      AnimData.drawFrame(sprite, 3, rightX, innerY);
      GameController.setClip(innerX, clipY, innerWidth, clipHeight);
      AnimData.drawFrame(sprite, 1, innerX, y);
      AnimData.drawFrame(sprite, 5, innerX, bottomY);
      GameController.setClip(clipX, clipY, clipWidth, clipHeight);
      if (fillColor != -1) {
         AnimData.setPaletteColor(fillColor);
         GameController.fillRect(innerX, innerY, innerWidth, innerHeight);
      }

   }

   /**
    * Sprite 204 with fill colour 1; used for list boxes, text boxes and buttons.
    */
   private static void drawBox(int x, int y, int width, int height) {
      drawButtonFrame(x, y, width, height, 204, 1);
   }

   /**
    * Always drawn at y 3 with height 19; only x and width come from the caller.
    */
   private static void drawHeader(int x, int width, int height) {
      drawButtonFrame(x, 3, width, 19, 210, 81);
   }

   /**
    * A selected button is one pixel bigger on every side (28, y - 1, 184 by 22, against 29, y, 182
    * by 20). Label 44 has its own pair of sprites. The text is centred at x 120.
    */
   public static void drawDialog(int x, int y, int width, int height, boolean selected, int labelId) {
      CompactText label = GameController.getText(labelId);
      boolean highlighted = labelId == 44;
      if (selected) {
         if (highlighted) {
            drawButtonFrame(28, y - 1, 184, 22, 207, 102);
         } else {
            drawButtonFrame(28, y - 1, 184, 22, 206, 98);
         }
      } else if (highlighted) {
         drawButtonFrame(29, y, 182, 20, 208, 94);
      } else {
         drawButtonFrame(29, y, 182, 20, 209, 90);
      }

      int fontHeight = GameController.getFontHeight();
      int baseHeight = GameController.getFontHeight();
      if (selected && fontHeight != baseHeight) {
         --y;
      }

      GameController.drawText(label, 0, 120, y + 10 + 2, 3);
   }

   private static void drawFooter(int x, int y, int width, int height) {
      drawButtonFrame(x, y, width, height, 205, 76);
   }

   /**
    * A bevelled box: an outline in colour 77, a highlight in 73 along the inner top and left, and
    * a fill in 74 for the rest.
    */
   public static void drawBorder(int x, int y, int width, int height) {
      AnimData.setPaletteColor(77);
      GameController.drawRect(x, y, width - 1, height - 1);
      AnimData.setPaletteColor(73);
      GameController.fillRect(x + 1, y + 1, width - 2, 1);
      GameController.fillRect(x + 1, y + 2, 1, height - 3);
      AnimData.setPaletteColor(74);
      GameController.fillRect(x + 2, y + 2, width - 3, height - 3);
   }

   /**
    * A header across the top of the screen, with a footer frame behind it that starts above the
    * screen edge; x and y are not read. Returns 25, the height it covers.
    */
   public static int drawTitleBar(int x, int y, int labelId) {
      drawFooter(4, -3, 232, 28);
      drawHeader(7, 226, 19);
      GameController.drawString(labelId, 0, 120, 14, 3);
      return 25;
   }

   /**
    * A title bar plus a 16-high box beneath it for the optional subtitle, which subtitleId -1
    * skips. The header is 3 in from each side of the given width. Returns 44, the height it
    * covers.
    */
   public static int drawMessage(int x, int width, int titleId, int subtitleId) {
      drawFooter(x, -3, width, 47);
      int innerWidth = width - 6;
      int innerX;
      drawHeader(innerX = x + (width - innerWidth >> 1), innerWidth, 19);
      GameController.drawString(titleId, 0, innerX + (innerWidth >> 1), 14, 3);
      drawBox(innerX, 25, innerWidth, 16);
      if (subtitleId != -1) {
         GameController.drawString(subtitleId, 0, innerX + (innerWidth >> 1), 34, 3);
      }

      return 44;
   }

   /**
    * Ids of -12 and above are labels used directly. Lower ids index labelSlots: -13 maps to slot 0,
    * -14 to slot 1, and so on down to -23 for slot 10. A mapped value of 4 returns null, which
    * callers treat as "draw nothing".
    */
   private static CompactText getLabel(int id) {
      if (id >= -12) {
         return GameController.getText(id);
      } else {
         short mapped;
         return (mapped = labelSlots[-13 - id]) == 4 ? null : GameController.getText(mapped);
      }
   }

   /**
    * Resets scrolling. windowSize -1 stops moveSelection until the next list draw sets it, and
    * selected -1 makes the list scroll-only.
    */
   public static void configureList(int count, int rowHeight, int selected) {
      itemCount = count;
      listRowHeight = rowHeight;
      scrollTop = 0;
      windowSize = -1;
      selectedIndex = selected;
   }

   /**
    * Returns true only when the selection changed. A fresh key press moves one step at once. A
    * held key repeats every call once holdTimer reaches 250, counted in Cursor.frameTime units.
    * Releasing the key sets holdTimer to -1, which stops the repeat until the next press.
    */
   public static boolean moveSelection() {
      if (windowSize != -1) {
         int previous = selectedIndex;
         int position;
         // With no selection, the keys move the window itself.
         if (selectedIndex == -1) {
            position = scrollTop;
         } else {
            position = selectedIndex;
         }

         int elapsed = Cursor.frameTime;
         boolean up = false;
         boolean moved = false;
         // A new press moves one step at once and restarts the timer at 0.
         if (GameController.isKeyPressed(96)) {
            holdTimer = 0;
            moved = true;
            up = GameController.isKeyPressed(32);
         } else if (GameController.isKeyReleased(96)) {
            holdTimer = -1;
         }

         // While the key is held and not blocked, every call after 250 units of holding moves one
         // step.
         if (GameController.isKeyDown(96) && holdTimer >= 0) {
            if (holdTimer >= 250) {
               moved = true;
               up = GameController.isKeyDown(32);
            }

            holdTimer += elapsed;
         }

         if (moved) {
            position += up ? -1 : 1;
         }

         if (selectedIndex == -1) {
            // Scroll mode clamps without wrapping: 10 items and a window of 4 allow tops 0 to 6,
            // and with fewer items than the window the top stays 0.
            scrollTop = Math.max(0, Math.min(position, itemCount - windowSize));
         } else {
            // Selection mode wraps: up from item 0 goes to itemCount - 1, and down from the last
            // item goes to 0.
            if (position < 0) {
               position += itemCount;
            } else if (position >= itemCount) {
               position -= itemCount;
            }

            selectedIndex = Math.max(0, Math.min(position, itemCount - 1));
         }

         return previous != selectedIndex;
      } else {
         return false;
      }
   }

   public static int getItemCount() {
      return itemCount;
   }

   public static int getScrollTop() {
      return scrollTop;
   }

   public static int getSelectedIndex() {
      return selectedIndex;
   }

   public static void drawSeparator(int x, int y, int width) {
      AnimData.setPaletteColor(75);
      GameController.fillRect(x, y, width, 1);
   }

   /**
    * Trims the corner pixels of rows. The row at scrollTop loses its top corners. A row reaching
    * bottom is cut there and loses its bottom corners. Other rows fill from one pixel below y.
    */
   public static void drawRowBackground(int x, int y, int width, int height, int bottom, int color, int index) {
      if (index == scrollTop) {
         AnimData.setPaletteColor(color);
         GameController.fillRect(x + 1, y, width - 2, 1);
         GameController.fillRect(x, y + 1, width, height - 1);
         return;
      }

      if (y + height >= bottom) {
         int visibleHeight = bottom - y;
         AnimData.setPaletteColor(color);
         GameController.fillRect(x, y + 1, width, visibleHeight - 1 - 1);
         GameController.fillRect(x + 1, y + visibleHeight - 1, width - 2, 1);
         return;
      }

      AnimData.setPaletteColor(color);
      GameController.fillRect(x, y + 1, width, height - 1);
   }

   /**
    * Builds the completed/total and unlocked/total texts into slots -9 and -8. It points label
    * slots 1 and 2 at them, so getLabel ids -14 and -15 resolve to these texts, then draws layout 3.
    */
   public static void drawSoftKeyHints(int mode) {
      CompactText text = GameController.nextScratch();
      GameController.appendTextId(481);
      GameController.appendNumber(GameProgress.countCompleted());
      GameController.appendTextId(8);
      GameController.appendNumber(GameProgress.scoreTable.getAchievementCount());
      GameController.setCustomText(-9, text);
      labelSlots[1] = -9;
      text = GameController.nextScratch();
      GameController.appendTextId(480);
      GameController.appendNumber(GameProgress.countUnlocked());
      GameController.appendTextId(8);
      GameController.appendNumber(GameProgress.scoreTable.getAchievementCount());
      GameController.setCustomText(-8, text);
      labelSlots[2] = -8;
      drawFrame(3);
   }

   /**
    * Sets up the achievement list: one row per achievement, 38-pixel rows matching the spacing
    * that list kinds 2, 4 and 8 draw, and no selection.
    */
   public static void resetList() {
      configureList(GameProgress.scoreTable.getAchievementCount(), 38, -1);
   }

   /**
    * Stores labelId in slot 0 (getLabel id -13) and prepares text textId wrapped to panelHeight.
    */
   public static void drawIconAt(int textId, int labelId) {
      labelSlots[0] = (short)labelId;
      GameController.prepareText(textId, 0, panelHeight);
   }

   public static void drawTop() {
      drawFrame(1);
   }

   /**
    * Same as drawIconAt but wrapped to textWrapWidth. lineScroll goes back to 0 only when
    * resetScroll is set.
    */
   public static void drawHighlight(int textId, int labelId, boolean resetScroll) {
      labelSlots[0] = (short)labelId;
      GameController.prepareText(textId, 0, textWrapWidth);
      if (resetScroll) {
         lineScroll = 0;
      }

   }

   public static void drawBottom() {
      drawFrame(2);
   }

   /**
    * Same key-repeat rules as moveSelection. The offset stays in 0 .. getLineCount() - visibleRows,
    * and input is ignored while everything fits.
    */
   public static void updateLineScroll() {
      if (GameController.getLineCount() > visibleRows) {
         int elapsed = Cursor.frameTime;
         boolean up = false;
         boolean moved = false;
         if (GameController.isKeyPressed(96)) {
            holdTimer = 0;
            moved = true;
            up = GameController.isKeyPressed(32);
         } else if (GameController.isKeyReleased(96)) {
            holdTimer = -1;
         }

         if (GameController.isKeyDown(96) && holdTimer >= 0) {
            if (holdTimer >= 250) {
               moved = true;
               up = GameController.isKeyDown(32);
            }

            holdTimer += elapsed;
         }

         if (moved) {
            if (up) {
               // Up stops at 0. Down stops at getLineCount() - visibleRows, so with 20 lines and
               // 12 visible the offset stops at 8.
               lineScroll = Math.max(0, lineScroll - 1);
               return;
            }

            lineScroll = Math.min(lineScroll + 1, GameController.getLineCount() - visibleRows);
         }
      }

   }

   /**
    * Every row takes its text id from items.
    */
   public static void drawList(short[] items, int flags) {
      drawListWithLabels(items, flags, null);
   }

   // items: [0] entry count, [1] title label, [2] selected entry, entry labels from [5]
   public static void drawListWithLabels(short[] items, int flags, CompactText[] labels) {
      int fontHeight = GameController.getFontHeight();
      int baseHeight = GameController.getFontHeight();
      // Rows are a quarter taller than the font: a font of 16 gives rows of 20.
      int rowHeight = baseHeight + (baseHeight >> 2);
      short total = items[0];
      short selected = items[2];
      // Flag 1 adds a 4-pixel border. Flags 2 and 4 anchor a 120-wide box to the left or right of
      // the route view. Flag 8 puts a 120-wide box at x 3. Flag 16 drops the title, and flag 32
      // switches fill colours. With none of flags 2, 4 and 8 set, the box is 229 wide and centred.
      int border = (flags & 1) != 0 ? 4 : 0;
      boolean anchored = (flags & 6) != 0;
      int boxWidth;
      if (anchored) {
         boxWidth = 120;
      } else if ((flags & 8) != 0) {
         boxWidth = 120;
      } else {
         boxWidth = 229;
      }

      int titleHeight = (flags & 16) == 0 ? rowHeight : 0;
      int headerHeight = titleHeight > 0 ? titleHeight + ((border << 1) + 2) : 0;
      // This works out to labelTop - 2. Anchored boxes end there when labelTop is positive; all
      // others end at 283.
      int labelLimit = 300 - (300 - GameScreen.labelTop) - 2;
      int areaBottom = anchored && GameScreen.labelTop > 0 ? labelLimit : 283;
      // Rows that fit below the title: with 283, a header of 0 and rows of 20, that is 14.
      int maxRows = (areaBottom - headerHeight) / rowHeight;
      int visible = Math.min(maxRows, total);
      // Keeps the selected row in view: with 5 rows, offset 0 and selected 7, the offset becomes
      // 3.
      if (selected < scrollOffset) {
         scrollOffset = selected;
      } else if (selected >= scrollOffset + maxRows) {
         scrollOffset = selected + 1 - maxRows;
      }

      int first = scrollOffset;
      // Title, rows, the border on both sides, plus 3 pixels.
      int boxHeight = titleHeight + visible * rowHeight + (border << 1) + 2 + 1;
      int boxX;
      if ((flags & 2) != 0) {
         boxX = GameProgress.routeState.getViewX() + 3;
      } else if ((flags & 4) != 0) {
         boxX = GameProgress.routeState.getViewX() + GameProgress.routeState.getViewWidth() - boxWidth - 3;
      } else if ((flags & 8) != 0) {
         boxX = 3;
      } else {
         boxX = 240 - boxWidth >> 1;
      }

      int boxY;
      if (anchored) {
         // The box is centred vertically above areaBottom, or within 285 pixels when not anchored.
         boxY = areaBottom - boxHeight >> 1;
      } else {
         boxY = 285 - boxHeight >> 1;
      }

      // The border ring is drawn first; the box then shrinks by border on each side, so everything
      // after is drawn inside it.
      if (border != 0) {
         int fillColor = 61;
         if ((flags & 32) != 0) {
            fillColor = 76;
         }

         AnimData.setPaletteColor(77);
         GameController.drawRect(boxX, boxY, boxWidth, boxHeight);
         AnimData.setPaletteColor(fillColor);
         int thickness = border - 1;
         int innerHeight = boxHeight - 1;
         int innerWidth = boxWidth - 1;
         int innerY = boxY + 1;
         int innerX = boxX + 1;
         int sideHeight = innerHeight - thickness - thickness;
         GameController.fillRect(innerX, innerY, innerWidth, thickness);
         GameController.fillRect(innerX, innerY + innerHeight - thickness, innerWidth, thickness);
         GameController.fillRect(innerX, innerY + thickness, thickness, sideHeight);
         GameController.fillRect(innerX + innerWidth - thickness, innerY + thickness, thickness, sideHeight);
         boxX += border;
         boxY += border;
         boxWidth -= border << 1;
         boxHeight -= border << 1;
      }

      boolean scrollable = visible != total;
      int textX = boxX + 3;
      // The text narrows by 9 when a scrollbar is shown; otherwise it gains 1 pixel.
      int textWidth = boxWidth - 6 + (scrollable ? -9 : 1);
      int centerX = textX + (textWidth >> 1);
      AnimData.setPaletteColor(76);
      GameController.fillRect(boxX, boxY, boxWidth, boxHeight);
      AnimData.setPaletteColor(77);
      GameController.drawRect(boxX, boxY, boxWidth, boxHeight);
      if ((flags & 16) == 0) {
         int dividerY = boxY + titleHeight;
         int titleY = (titleHeight - baseHeight >> 1) + boxY;
         if (fontHeight == baseHeight) {
            ++titleY;
         } else {
            --titleY;
         }

         GameController.fillRect(boxX, dividerY, boxWidth, 1);
         GameController.drawScrollingTextId(0, items[1], 0, boxX + 3, titleY, boxWidth - 6, 17);
      }

      if (scrollable) {
         drawScrollbar(boxX + boxWidth - getScrollbarWidth(), boxY + titleHeight + 2, boxHeight - titleHeight - 4, first, visible, total, false);
      }

      // With border 4 this is boxY + titleHeight + 2; with no border it is boxY + titleHeight.
      int rowY = boxY + titleHeight + border + 1 - ((border >> 1) + 1);
      if (anchored) {
         ++rowY;
      }

      for(int row = 0; row < visible; row++) {
         int index = first + row;
         int textOffset = (rowHeight - fontHeight >> 1) + 1;
         short labelId = -1;
         // Ids come from items, from index 5 on, unless a labels array is given; then labelId
         // stays -1 and labels[index] is drawn.
         if (labels == null) {
            labelId = items[index + 5];
         }

         // Ids 195 and 196 never get the selection highlight.
         if (selected == index && labelId != 195 && labelId != 196) {
            textOffset = (rowHeight - baseHeight >> 1) + 1;
            if (fontHeight != baseHeight) {
               textOffset -= baseHeight - fontHeight + 1;
            }

            // Flag 32 highlights in colour 1, anchored lists fill colour 77 one pixel lower, and
            // the rest draw a three-colour bar.
            if ((flags & 32) != 0) {
               AnimData.setPaletteColor(1);
               GameController.fillRect(textX, rowY, textWidth, rowHeight);
            } else if (anchored) {
               AnimData.setPaletteColor(77);
               GameController.fillRect(textX, rowY + 1, textWidth, rowHeight);
            } else {
               AnimData.setPaletteColor(62);
               GameController.fillRect(textX, rowY, textWidth, 1);
               AnimData.setPaletteColor(63);
               GameController.fillRect(textX, rowY + 1, textWidth, rowHeight - 2);
               AnimData.setPaletteColor(64);
               GameController.fillRect(textX, rowY + rowHeight - 1, textWidth, 1);
            }
         }

         int itemY = rowY;
         if (anchored) {
            ++itemY;
         }

         int statusIcon;
         // When a label has a status icon, the label and icon are drawn centred together as one
         // run, with getBaseline() as the gap between them.
         if ((statusIcon = GameProgress.getStatusIconState(labelId)) != -1) {
            int labelWidth = GameController.textWidth(labelId, 0) + GameController.getBaseline();
            int startX;
            int statusX = (startX = centerX - (labelWidth + GameController.textWidth(statusIcon, 0) >> 1)) + labelWidth;
            GameController.drawString(labelId, 0, startX, itemY + textOffset, 20);
            GameController.drawString(statusIcon, 0, statusX, itemY + textOffset, 20);
         } else if (labelId != -1) {
            // The selected row scrolls using cache slot row + 1, which keeps slot 0 for the title;
            // other rows are clipped to textWidth.
            if (selected == index) {
               GameController.drawScrollingTextId(row + 1, labelId, 0, textX, itemY + textOffset, textWidth, 17);
            } else {
               GameController.drawClippedTextId(labelId, textX, itemY + textOffset, textWidth);
            }
         } else {
            CompactText label = labels[index];
            if (selected == index) {
               GameController.drawScrollingText(row + 1, label, 0, textX, itemY + textOffset, textWidth, 17);
            } else {
               GameController.drawClippedText(label, 0, textX, itemY + textOffset, textWidth, 17);
            }
         }

         rowY += rowHeight;
      }
   }

   /**
    * Moves 3 pixels in. Each end reserves arrowHeight + 3 for an arrow, and the track lies between
    * the arrows. When everything fits, both arrows show frame 0 and the thumb fills the track.
    */
   private static void drawScrollbar(int x, int y, int height, int top, int visible, int total, boolean outline) {
      x += 3;
      int arrowHeight = AnimData.getFrameHeight(229, 0);
      int trackY = y + arrowHeight + 1 + 2;
      int trackHeight = height - (arrowHeight + 1 + 2 << 1);
      int upState;
      int downState;
      int thumbState;
      int thumbY;
      int thumbHeight;
      if (visible >= total) {
         upState = 0;
         downState = 0;
         thumbState = 0;
         thumbY = trackY;
         thumbHeight = trackHeight;
      } else {
         // Arrow frame 1 marks that more content lies in that direction.
         upState = top > 0 ? 1 : 0;
         downState = top + visible < total ? 1 : 0;
         thumbState = 2;
         // The thumb is proportional, with a minimum of 18: a track of 100, 5 visible and 20 in
         // total give 25. It is halved only when trackHeight - 18 is no more than total / (visible
         // + 1) + 1.
         thumbHeight = Math.max(18, trackHeight * visible / total);
         if (trackHeight - 18 <= total / (visible + 1) + 1) {
            thumbHeight /= 2;
         }

         // The thumb travels the free part of the track: with those numbers, top 15 (the last)
         // puts it 75 below trackY, at the bottom.
         thumbY = trackY + (trackHeight - thumbHeight) * top / (total - visible);
      }

      int upY = y + 2;
      int downY = y + height - 2 - arrowHeight;
      AnimData.drawFrame(229, upState, x, upY);
      AnimData.drawFrame(228, downState, x, downY);
      // The track itself is drawn only when the content can scroll.
      if (thumbState == 2) {
         drawPanelFrame(x, trackY, trackHeight, 1);
      }

      drawPanelFrame(x, thumbY, thumbHeight, thumbState);
      // Adds top, bottom and right lines, starting 2 pixels left of the bar.
      if (outline) {
         x -= 2;
         int outlineWidth = AnimData.getFrameWidth(232, 0) + 4;
         AnimData.setPaletteColor(77);
         GameController.fillRect(x, y, outlineWidth, 1);
         GameController.fillRect(x, y + height - 1, outlineWidth, 1);
         GameController.fillRect(x + outlineWidth, y, 1, height);
      }

   }

   /**
    * Three-part vertical piece: animation 231 at the top, 230 at the bottom and 232 in the middle,
    * clipped to the gap between them. Clipping to the given height first keeps the end pieces
    * inside it. The caller's clip is restored.
    */
   private static void drawPanelFrame(int x, int y, int height, int frame) {
      int topHeight = AnimData.getFrameHeight(231, frame);
      int bottomHeight = AnimData.getFrameHeight(230, frame);
      int clipX = GameController.getClipX();
      int clipY = GameController.getClipY();
      int clipWidth = GameController.getClipWidth();
      int clipHeight = GameController.getClipHeight();
      GameController.setClip(clipX, y, clipWidth, height);
      AnimData.drawFrame(231, frame, x, y);
      AnimData.drawFrame(230, frame, x, y + height - bottomHeight);
      int middleY = y + topHeight;
      GameController.setClip(clipX, middleY, clipWidth, height - (topHeight + bottomHeight));
      AnimData.drawFrame(232, frame, x, middleY);
      GameController.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Horizontal room reserved for a scrollbar: the middle frame width plus 6.
    */
   private static int getScrollbarWidth() {
      return AnimData.getFrameWidth(232, 0) + 6;
   }

   /**
    * Moves current part of the way to target, with step = distance * factor >> shift. From 0 to
    * 100 with factor 1 and shift 2, the steps are 25, then 75 >> 2 = 18. A step that rounds to 0
    * becomes plus or minus 1 so the target is reached, and a step past the target is cut to land
    * on it.
    */
   public static int animateTowards(int current, int target, int factor, int shift) {
      int distance;
      if ((distance = target - current) != 0) {
         int step;
         if ((step = distance * factor >> shift) == 0) {
            step = GameController.sign(distance);
         } else if (distance > 0 && current + step > target || distance < 0 && current + step < target) {
            step = distance;
         }

         current += step;
      }

      return current;
   }
}
