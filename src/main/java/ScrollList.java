/*
 * Draws a selectable list of word-wrapped text items with a highlight and scroll bar, plus an
 * optional detail panel whose text scrolls by itself when taller than the panel. The constructor
 * sizes everything from the screen, lets each non-negative argument override a default, and wraps
 * texts through setItems and setDetails. handleKey moves the selection or the detail text and
 * returns the chosen index on confirm. paint draws both parts and advances the automatic scroll,
 * so that scroll only moves while paint is called; updateDetail resets the detail scroll whenever
 * the selection changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollList {
   /**
    * Time before which autoScroll does nothing; updateDetail puts it 1500 ms ahead, so new detail
    * text pauses before moving.
    */
   long scrollDeadline = 0L;
   public int itemCount = 0;
   int[] itemHeights = null;
   int[] itemOffsets = null;
   int[] itemNumbers = null;
   String[][] detailLines = null;
   String[][] itemLines = null;
   /**
    * Used as the list's width: paintItems takes it as width and setItems wraps items to it.
    */
   int listTop;
   int listHeight;
   int listX;
   int listY;
   /**
    * Used as the detail panel's width, while scrollLimit serves as its height.
    */
   int detailHeight;
   int scrollLimit;
   int detailX;
   int detailY;
   int selected;
   int scrollOffset;
   /**
    * Pixel offset of the detail text; negative values push the text down inside the panel.
    */
   int detailScroll;
   boolean scrolling;
   int totalHeight;
   int detailTotal;
   public static String hint;
   public static ScrollList instance;
   public static int lastSelected = -1;

   /**
    * Each negative argument keeps the screen-based default. With halfScreenWidth 120 and
    * screenWidth 240, listTop defaults to 180 and listX to 30, centring the list.
    */
   public ScrollList(int x, int y, int listTop, int listHeight, String[] items, int[] numbers, int detailX, int detailY, int detailHeight, int scrollLimit, String[] details) {
      this.listTop = GameUtils.halfScreenWidth + (GameUtils.screenWidth >> 2);
      this.listX = GameUtils.screenWidth - this.listTop >> 1;
      this.detailHeight = GameUtils.screenWidth - 4;
      this.scrollLimit = GameUtils.screenHeight / 3;
      this.detailX = 2;
      this.detailY = GameUtils.screenHeight - this.scrollLimit - 2;
      this.selected = 0;
      this.scrollOffset = 0;
      this.detailScroll = 0;
      this.scrolling = false;
      this.totalHeight = 0;
      this.detailTotal = 0;

      int index;
      if(details == null) {
         // Without details the list takes four fifths of the height, centred; with details it
         // takes two thirds minus 7 at the top, above the detail panel.
         this.listHeight = (GameUtils.screenHeight << 2) / 5;
         this.listY = GameUtils.screenHeight - this.listHeight >> 1;
      } else {
         this.listHeight = (GameUtils.screenHeight << 1) / 3 - 7;
         this.listY = 2;
      }

      if(listTop >= 0) {
         this.listTop = listTop;
      }

      if(listHeight >= 0) {
         this.listHeight = listHeight;
      }

      if(x >= 0) {
         this.listX = x;
      }

      if(y >= 0) {
         this.listY = y;
      }

      if(detailHeight >= 0) {
         this.detailHeight = detailHeight;
      }

      if(scrollLimit >= 0) {
         this.scrollLimit = scrollLimit;
      }

      if(detailX >= 0) {
         this.detailX = detailX;
      }

      if(detailY >= 0) {
         this.detailY = detailY;
      }

      this.setItems(items, numbers);
      int i = 0;

      for(index = 0; index < this.itemCount; ++index) {
         i += this.itemHeights[index];
      }

      // Shrinks the list to the items' total height so the frame hugs short lists.
      if(this.listHeight > i + 0) {
         this.listHeight = i + 0;
      }

      this.setDetails(details);
   }

   private void setItems(String[] items, int[] numbers) {
      if(items == null) {
         this.itemLines = null;
      } else {
         this.itemCount = items.length;
         this.itemOffsets = new int[this.itemCount];
         this.itemHeights = new int[this.itemCount];
         this.itemLines = new String[this.itemCount][];
         int offset = 0;
         this.totalHeight = 0;

         // Offsets are running sums: items of 2 and 1 lines with lineHeight 16 get heights 32 and
         // 16, offsets 0 and 32, and totalHeight 48.
         for(int index = 0; index < this.itemCount; ++index) {
            this.itemLines[index] = GameUtils.splitTextByWidth(items[index], GameUtils.font, this.listTop);
            int lineCount = this.itemLines[index].length;
            this.itemHeights[index] = lineCount * GameUtils.lineHeight;
            this.itemOffsets[index] = offset;
            offset += this.itemHeights[index];
         }

         this.totalHeight = offset;
         this.scrollOffset = 0;
         // Numbers are dropped unless there is exactly one per item.
         this.itemNumbers = numbers != null && numbers.length != items.length?null:numbers;
      }
   }

   /**
    * Indexes at or past itemCount are ignored. The list scrolls only enough to bring the item's
    * bottom edge into view, or back to the top for an item in the first screenful.
    */
   public final void select(int index) {
      if(index < this.itemCount) {
         this.selected = index;
         // With offset 32, height 16 and listHeight 40, the bottom edge at 48 passes the view, so
         // scrollOffset becomes 8.
         if(this.itemOffsets[this.selected] + this.itemHeights[this.selected] >= this.listHeight) {
            this.scrollOffset = this.itemOffsets[this.selected] + this.itemHeights[this.selected] - this.listHeight;
         } else {
            this.scrollOffset = 0;
         }

         this.updateDetail();
      }

   }

   private void setDetails(String[] details) {
      if(details == null) {
         this.detailTotal = 0;
         this.detailLines = null;
         this.scrolling = false;
      } else {
         // Details are wrapped to detailHeight, the panel width, and selection restarts at the
         // first one.
         this.detailLines = new String[details.length][];

         for(int index = 0; index < details.length; ++index) {
            this.detailLines[index] = GameUtils.splitTextByWidth(details[index], GameUtils.font, this.detailHeight);
         }

         this.selected = 0;
         this.updateDetail();
      }
   }

   public final void paint(Graphics g) {
      if(this.itemLines != null) {
         this.paintItems(g, this.listX, this.listY, this.listTop, this.listHeight);
      }

      if(this.detailLines != null) {
         // When there are fewer details than items, detail 0 stands in for any selection past
         // them.
         this.paintDetail(g, this.detailLines.length > this.selected?this.selected:0, this.detailX, this.detailY, this.detailHeight, this.scrollLimit);
      }

      if(this.scrolling) {
         this.autoScroll();
      }

   }

   private void paintItems(Graphics g, int x, int y, int width, int height) {
      g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
      paintFrame(g, x - 1, y - 1, width + 1, height + 1);
      g.setClip(x, y + 1, width, height - 2);
      // Items are laid out from y shifted up by scrollOffset, and the clip hides what falls
      // outside.
      int lineY = y - this.scrollOffset;
      int visibleBottom = this.scrollOffset + height;
      int textX = x + 4;
      g.setColor(0);
      int itemTop = 0;
      g.setFont(GameUtils.font);

      for(int index = 0; index < this.itemCount; ++index) {
         int lineCount = this.itemLines[index].length;
         int itemHeight = this.itemHeights[index];
         // Items wholly above the view are skipped but still advance the drawing position; the
         // loop stops at the first item starting below the view.
         if(itemTop + itemHeight < this.scrollOffset) {
            lineY += itemHeight;
         } else {
            if(itemTop > visibleBottom) {
               break;
            }

            if(index == this.selected) {
               g.setColor(1788027);
               g.fillRect(x + 1, lineY, width - 2, itemHeight);
               g.setColor(16777215);
            } else {
               g.setColor(0);
            }

            for(int line = 0; line < lineCount; ++line) {
               // -999999 marks an item without a number
               if(line == 0 && this.itemNumbers != null && this.itemNumbers[index] != -999999) {
                  // The number is right-aligned on the item's first line only.
                  g.drawString(String.valueOf(this.itemNumbers[index]), x + width - 3, lineY, Graphics.TOP | Graphics.RIGHT);
               }

               g.drawString(this.itemLines[index][line], textX, lineY, Graphics.TOP | Graphics.LEFT);
               lineY += GameUtils.lineHeight;
            }

            if(index == this.selected) {
               g.setColor(0);
            }
         }

         itemTop += itemHeight;
      }

      // The bar appears only when the items are taller than the list.
      if(height < this.totalHeight) {
         this.paintScrollBar(g, x, y, width, height);
      }

   }

   private void paintScrollBar(Graphics g, int x, int y, int width, int height) {
      if(this.totalHeight != 0) {
         int barX = x + width + 1 + 0;
         int barY = y;
         int barHeight = height;
         g.setClip(barX - 1, y - 2, 5, height + 4);
         paintFrame(g, barX - 1, y - 1, 3, height + 1);
         g.setClip(barX, barY, 2, height);
         // Thumb position and size are proportional: scrollOffset 20, height 100 and totalHeight
         // 200 give offset 10 and height 51.
         int thumbOffset = this.scrollOffset * barHeight / this.totalHeight;
         int thumbHeight = height * barHeight / this.totalHeight + 1;
         y = barY + thumbOffset;
         g.setColor(1788027);
         g.fillRect(barX, y, 2, thumbHeight);
      }

   }

   private void paintDetail(Graphics g, int index, int x, int y, int width, int height) {
      g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
      paintFrame(g, x - 1, y - 1, width + 1, height + 1);
      g.setClip(x, y, width, height);
      int textY = y - this.detailScroll;
      int textX = x + 4;
      g.setColor(0);
      if(this.detailLines != null && index < this.detailLines.length && index >= 0) {
         String[] lines = this.detailLines[index];
         if(lines == null) {
            return;
         }

         g.setFont(GameUtils.font);

         for(int line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], textX, textY, Graphics.TOP | Graphics.LEFT);
            textY += GameUtils.lineHeight;
         }

         // Marks the corners with 3 and 9, the held keys that scroll this text up and down.
         paintHints(g, y, width, height);
      }

   }

   private static void paintHints(Graphics g, int top, int right, int height) {
      int color = g.getColor();
      g.setColor(1788027);
      g.drawString("3", right, top, Graphics.TOP | Graphics.RIGHT);
      g.drawString("9", right, top + height, Graphics.BOTTOM | Graphics.RIGHT);
      g.setColor(color);
   }

   /**
    * Scrolling above the panel wraps to the text's end, while scrollDown and autoScroll wrap the
    * other way, restarting the text from below the panel. Manual scrolling stops the automatic
    * scroll.
    */
   private void scrollUp() {
      this.scrolling = false;
      this.detailScroll -= 3;
      if(this.detailScroll < -this.scrollLimit) {
         this.detailScroll = this.detailTotal;
      }

   }

   private void scrollDown() {
      this.scrolling = false;
      this.detailScroll += 3;
      if(this.detailScroll > this.detailTotal) {
         this.detailScroll = -this.scrollLimit;
      }

   }

   private void autoScroll() {
      // Steps 3 px every 300 ms, so a 96 px text takes about 9.6 s to pass.
      if(System.currentTimeMillis() >= this.scrollDeadline) {
         this.scrollDeadline = System.currentTimeMillis() + 300L;
         this.detailScroll += 3;
         if(this.detailScroll > this.detailTotal) {
            this.detailScroll = -this.scrollLimit;
         }
      }

   }

   /**
    * Only acts for lists without items, where it advances to the next detail page and returns -1
    * so the key is not a confirm. On the last page, or when there are items, it returns 0 so
    * handleKey reports the selection.
    */
   private int nextDetail() {
      if(this.itemLines != null) {
         return 0;
      } else if(this.selected < this.detailLines.length - 1) {
         ++this.selected;
         this.updateDetail();
         return -1;
      } else {
         return 0;
      }
   }

   private void selectPrevious() {
      if(this.itemLines != null) {
         // Inside an item taller than the list, the key first scrolls up by 3 px until the item's
         // top reaches the middle of the view, then moves to the previous item.
         if(this.itemHeights[this.selected] > this.listHeight && this.itemOffsets[this.selected] < this.scrollOffset + (this.listHeight >> 1)) {
            this.scrollOffset -= 3;
         } else if(this.selected <= 0) {
            // From the first item the selection wraps to the last, scrolled so its bottom meets
            // the view's bottom.
            this.selected = this.itemCount - 1;
            if(this.itemCount > 1) {
               this.scrollOffset = this.itemOffsets[this.selected] + this.itemHeights[this.selected] - this.listHeight;
            }

            this.updateDetail();
         } else {
            if(this.itemHeights[this.selected - 1] > this.listHeight) {
               if(this.scrollOffset > this.itemOffsets[this.selected - 1] - (this.listHeight >> 1) - 3) {
                  this.scrollOffset = this.itemOffsets[this.selected] - (this.listHeight >> 1) - 3;
               }
            } else if(this.itemOffsets[this.selected - 1] < this.scrollOffset) {
               // The previous item starts above the view, so the view moves up to its top.
               this.scrollOffset = this.itemOffsets[this.selected - 1];
            }

            --this.selected;
            this.updateDetail();
         }
      }

   }

   private void selectNext() {
      if(this.itemLines != null) {
         // Inside an item taller than the list, the key scrolls down by 3 px until the item's
         // bottom reaches the middle of the view, then moves on.
         if(this.itemHeights[this.selected] > this.listHeight && this.itemOffsets[this.selected] + this.itemHeights[this.selected] > this.scrollOffset + (this.listHeight >> 1)) {
            this.scrollOffset += 3;
         } else if(this.selected >= this.itemCount - 1) {
            this.selected = 0;
            // From the last item the selection wraps to the first, shown at its top.
            this.scrollOffset = this.itemOffsets[this.selected];
            this.updateDetail();
         } else {
            if(this.itemHeights[this.selected + 1] >= this.listHeight) {
               if(this.scrollOffset < this.itemOffsets[this.selected + 1] - (this.listHeight >> 1) + 3) {
                  // A tall next item is placed with its top just below the middle. With offset 200
                  // and listHeight 100 the view moves to 153, putting the top 47 px down; the view
                  // never moves back here.
                  this.scrollOffset = this.itemOffsets[this.selected + 1] - (this.listHeight >> 1) + 3;
               }
            } else if(this.itemOffsets[this.selected + 1] + this.itemHeights[this.selected + 1] > this.scrollOffset + this.listHeight) {
               // A short next item below the view is scrolled until its bottom meets the view's
               // bottom.
               this.scrollOffset = this.itemOffsets[this.selected + 1] + this.itemHeights[this.selected + 1] - this.listHeight;
            }

            ++this.selected;
            this.updateDetail();
         }
      }

   }

   /**
    * Joins the selected entry's wrapped lines into hint, cut at 40 characters; an out-of-range
    * selection leaves hint unchanged.
    */
   private void buildHint(String[][] lines) {
      if(lines != null && this.selected <= lines.length - 1 && this.selected >= 0) {
         String text = "";

         for(int index = 0; index < lines[this.selected].length; ++index) {
            if((text = text + lines[this.selected][index]).length() > 40) {
               text = text.substring(0, 40);
               break;
            }
         }

         hint = text;
      }

   }

   private static void paintFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(15331065);
      // Fills a margin one pixel outside the border before drawing the border.
      g.fillRect(x - 1, y - 1, width + 3, height + 3);
      g.setColor(1788027);
      g.drawRect(x, y, width, height);
   }

   /**
    * heldKey scrolls the detail text first, then key acts. Returns the selected index when 5 or
    * 65536 confirms, also saving it in lastSelected, and -1 otherwise.
    */
   public final int handleKey(int key, int heldKey) {
      switch(heldKey) {
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
         this.scrollUp();
         break;
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM9:
         this.scrollDown();
      }

      switch(key) {
      case Canvas.KEY_POUND:
         this.buildHint(this.itemLines);
         break;
      case Canvas.KEY_STAR:
         this.buildHint(this.detailLines);
         break;
      case Canvas.KEY_NUM0:
         this.scrolling = true;
         break;
      case Canvas.KEY_NUM1:
         this.scrollUp();
         break;
      case Canvas.KEY_NUM2:
         this.selectPrevious();
         break;
      case Canvas.KEY_NUM5:
      case 65536:
         if(this.nextDetail() == 0) {
            lastSelected = this.selected;
            return this.selected;
         }
         break;
      case Canvas.KEY_NUM7:
         this.scrollDown();
         break;
      case Canvas.KEY_NUM8:
         this.selectNext();
      }

      return -1;
   }

   private void updateDetail() {
      this.scrollDeadline = System.currentTimeMillis() + 1500L;
      if(this.detailLines != null && this.detailLines.length > 0) {
         this.detailScroll = 0;
         int lineCount = this.detailLines[0].length;
         // With several details the text follows the selection, the item or else the page;
         // otherwise detail 0 sizes the scroll.
         if(this.detailLines.length > 1 && this.selected < this.detailLines.length) {
            lineCount = this.detailLines[this.selected].length;
         }

         this.detailTotal = lineCount * GameUtils.lineHeight;
         // Automatic scrolling is on only when the text is taller than the panel.
         this.scrolling = this.detailTotal > this.scrollLimit;
      }

   }
}
