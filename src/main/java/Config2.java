/*
 * Builds a paged information screen from application properties and lets the user flip through it
 * and pick an entry. ensureLoaded must run first. It reads the key lists and property names into
 * static fields and keeps, for each list page, only the keys whose image id is positive and whose
 * property holds a non-empty value. It also fixes pageOrder and totalCount. The constructor
 * registers for event 28, and each such event runs one loading stage until stage 10 builds the
 * first page and switches to events 0, 17, 18 and 32 to 34. showStep lays out the current page,
 * paint draws it (or the progress bar while loading), and handleEvent moves between pages and rows
 * and publishes the chosen value in pendingText before posting event 30.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Paged screen built from application properties: the main items, the BS list, the WN list and an
 * operator page. A loading phase driven by event 28 comes first. After it, handleEvent handles
 * navigation and selection events.
 */
public final class Config2 extends Sprite {
   /**
    * Selected row on the WN page; the value wnCount means the extra row after the WN items.
    */
   private int wnSelected;
   private Tile leftArrow;
   /**
    * Position within selectedIndices[0] of the main item currently shown; it is only meaningful
    * while the main page is shown.
    */
   private int selectedItem;
   private Tile topItem;
   private Tile[] wnItems;
   /**
    * Selected row on the BS page; the value bsCount means the extra row after the BS items.
    */
   private int bsSelected;
   private Tile rightArrow;
   /**
    * Next loading stage for advanceStage to run; it is incremented after every run, so it reads 11
    * once stage 10 has finished.
    */
   private int stage;
   private static boolean hasItems;
   private static String suffixKey;
   public static String pendingText;
   private boolean helpVisible;
   /**
    * Page kinds in display order (0 main, 1 BS, 2 WN, 3 operator), built once by ensureLoaded;
    * currentStep indexes this array.
    */
   private static int[] pageOrder;
   /**
    * The three timer ids hold -1 while no timer is scheduled; dispose and the page code check this
    * before cancelling.
    */
   private int arrowTimer;
   private int pressTimer;
   private static String wnPropKey;
   /**
    * Page index passed to showStep by left/right navigation; it may be -1 or pageOrder.length,
    * which showStep wraps around.
    */
   private int pendingStep;
   /**
    * For kinds 0 to 2, the positions in the matching key list that passed the filter; the BS and
    * WN entries stay null when the catalog disables that page.
    */
   private static int[][] selectedIndices;
   private static String listDelimiter;
   private static String mainPropKey;
   private static String bsPropKey;
   /**
    * Indexed by page kind: [kind][0] holds text ids and [kind][1] holds image ids; kind 4 holds
    * the shared arrow and footer images.
    */
   private static int[][][] screenLayout;
   /**
    * Pages whose images are still to be preloaded; stages 4 to 9 each take one page from the end
    * of pageOrder.
    */
   private int queueLen;
   private static String refPropKey;
   private static String[] bsKeys;
   private static int wnCount;
   private static String suffixPropKey;
   private static String suffixValue;
   private static String operatorCode;
   private static String keyPrefix;
   private static String[] wnKeys;
   private static boolean hasLocale;
   private Rect[] wnRects;
   private Rect listArea;
   /**
    * arrowItems[side][state]: side 0 is the left arrow and side 1 the right; state 0 is normal and
    * state 1 pressed. arrowSet holds the state currently painted for each side.
    */
   private Tile[][] arrowItems;
   private ScrollText entryBoxes[];
   private byte fontId;
   private static String keyword;
   private static String catalogPropKey;
   private boolean loading;
   private int margin;
   private int rowSpan;
   private Tile footer;
   private static String mainKeys[];
   private int helpTimer;
   private Tile[] bsItems;
   private int currentStep;
   private int maxStage;
   private ScrollText selectBox;
   private ScrollText[] wnBoxes;
   private ScrollText frameBox;
   private static int bsCount;
   private static String separator;
   private Tile centerItem;
   /**
    * True when the current list has more rows than listArea can show; paint then draws the scroll
    * arrows.
    */
   private boolean scrollable;
   private int rowHeight;
   /**
    * Main items count one each, and every other page counts one. Above 1, the side arrows are
    * painted and left/right navigation works.
    */
   private static int totalCount;
   private int[][] arrowIds;
   private static int scrollStep;
   private static String storeLocale;
   /**
    * Direction of the side-arrow bounce driven by event 32.
    */
   private boolean scrollForward;
   private static String placeholderText;
   private static int scrollLimit;
   private byte smallFontId;
   private Tile[] arrowSet;
   private Rect helpRect;
   private static boolean initDone;
   private Rect[] bsRects;
   private static int mainCount;

   Config2(Rect area) {
      super(area);
      this.helpTimer = -1;
      this.arrowTimer = -1;
      this.pressTimer = -1;
      this.arrowIds = new int[][]{{16842753, 65537}, {16908289, 131073}};
      this.fontId = -1;
      this.smallFontId = -1;
      this.maxStage = 10;
      // Both are derived from the screen height; for example, a height of 320 gives a margin of 3
      // and a rowHeight of 5.
      this.margin = area.height / 100;
      this.rowHeight = area.height / 60;
      // Reads pageOrder, so ensureLoaded must already have run.
      this.queueLen = pageOrder.length;
      // Event 28 drives the loading stages; advanceStage runs stage 0 at once, which turns on the
      // loading view.
      this.addToList(28);
      this.advanceStage();
   }

   /**
    * In catalog mode, finds key inside the property named propName and substitutes the value into
    * template; otherwise reads the property keyPrefix-key directly. The direct value can come back
    * blank, so callers also test for null and "".
    */
   private static String getPropertyValue(String key, int unused, String propName, String template, boolean fromCatalog) {
      String value;
      if (fromCatalog) {
         value = extractParam(CMIDlet.instance.getAppProperty(propName), key, template);
      } else {
         value = CMIDlet.instance.getAppProperty(keyPrefix + "-" + key);
      }

      if (isEnabled(value, 7) && (value.toUpperCase().compareTo("NO") == 0 || value.toUpperCase().compareTo("0") == 0)) {
         value = null;
      }

      return value;
   }

   /**
    * Fills selectedIndices[2] with the WN keys that have a positive image id and a non-empty
    * value. When the catalog's WN entry is missing or disabled it returns early, leaving the entry
    * null, so wnCount stays 0 and no WN page exists. String 402 must not split into more keys than
    * screenLayout[2][1] has entries.
    */
   private static void loadWnKeys() {
      if (!isEnabled(extractParam(CMIDlet.instance.getAppProperty(catalogPropKey), "WN", storeLocale), 7)) {
         return;
      }

      wnKeys = splitList(Cleanup.getString(402), listDelimiter);
      int length = wnKeys.length;
      int[] found = new int[length];
      int count = 0;

      for (int i = 0; i < length; ++i) {
         // In direct mode the property read is keyPrefix-WN-key, because getPropertyOrNull appends
         // "-" and the key to this prefix.
         String value = getPropertyOrNull(wnKeys[i], 7, wnPropKey, keyPrefix + "-" + "WN", hasLocale);
         if (screenLayout[2][1][i] > 0 && value != null && value.compareTo("") != 0) {
            found[count] = i;
            ++count;
         }
      }

      selectedIndices[2] = new int[count];
      System.arraycopy(found, 0, selectedIndices[2], 0, count);
   }

   /**
    * In catalog mode, propName is replaced by that property's value and the template by
    * storeLocale, and prefix is ignored; otherwise the property prefix-key is read. Anything
    * isEnabled rejects (blank, "0", "NO", "DEL") is returned as null.
    */
   private static String getPropertyOrNull(String key, int unused, String propName, String prefix, boolean fromCatalog) {
      String template = "";
      if (fromCatalog) {
         propName = CMIDlet.instance.getAppProperty(propName);
         template = storeLocale;
      }

      String value;
      if (fromCatalog) {
         value = extractParam(propName, key, template);
      } else {
         value = CMIDlet.instance.getAppProperty(prefix + "-" + key);
      }

      if (isEnabled(value, 7)) {
         return value;
      } else {
         return null;
      }
   }

   /**
    * Runs the static setup once and returns whether there is anything to show; later calls return
    * the cached hasItems. The constructor, showStep and handleEvent all rely on the counts, keys
    * and pageOrder set here.
    */
   public static boolean ensureLoaded() {
      if (!initDone) {
         mainCount = 0;
         bsCount = 0;
         wnCount = 0;
         totalCount = 0;
         selectedIndices = new int[3][];
         keyPrefix = Cleanup.getString(422);
         mainPropKey = Cleanup.getString(423);
         Cleanup.getString(424);
         wnPropKey = Cleanup.getString(425);
         bsPropKey = Cleanup.getString(426);
         Cleanup.getString(427);
         catalogPropKey = Cleanup.getString(428);
         refPropKey = Cleanup.getString(429);
         suffixPropKey = Cleanup.getString(430);
         placeholderText = Cleanup.getString(431);
         suffixKey = Cleanup.getString(432);
         separator = Cleanup.getString(433);
         keyword = Cleanup.getString(434);
         listDelimiter = Cleanup.getString(435);
         // Whether this property is present switches every lookup between catalog mode, where
         // values come from name=value entries in one property wrapped by a template, and direct
         // mode with one property per key.
         storeLocale = CMIDlet.instance.getAppProperty(refPropKey);
         if (storeLocale != null) {
            storeLocale = storeLocale.trim();
         }

         hasLocale = storeLocale != null;
         suffixValue = CMIDlet.instance.getAppProperty(suffixPropKey);
         if (suffixValue != null) {
            suffixValue = suffixValue.trim();
         }

         // The index i is also used on screenLayout[0][1], so the main list may hold at most three
         // keys.
         mainKeys = splitList(Cleanup.getString(400), listDelimiter);
         int[] found = new int[mainKeys.length];
         int count = 0;

         for (int i = 0; i < mainKeys.length; ++i) {
            String value = getPropertyValue(mainKeys[i], 7, mainPropKey, storeLocale, hasLocale);
            if (screenLayout[0][1][i] > 0 && value != null && value.compareTo("") != 0) {
               found[count] = i;
               ++count;
            }
         }

         selectedIndices[0] = new int[count];
         System.arraycopy(found, 0, selectedIndices[0], 0, count);
         if (selectedIndices[0] != null) {
            mainCount = selectedIndices[0].length;
         }

         // BS keys are only read when the catalog's BS entry is enabled; otherwise
         // selectedIndices[1] stays null and bsCount stays 0.
         if (isEnabled(extractParam(CMIDlet.instance.getAppProperty(catalogPropKey), "BS", storeLocale), 7)) {
            bsKeys = splitList(Cleanup.getString(401), listDelimiter);
            int[] bsFound = new int[bsKeys.length];
            int bsFoundCount = 0;

            for (int i = 0; i < bsKeys.length; ++i) {
               String value = getPropertyOrNull(bsKeys[i], 7, bsPropKey, keyPrefix + "-" + "BS", hasLocale);
               if (screenLayout[1][1][i] > 0 && value != null && value.compareTo("") != 0) {
                  bsFound[bsFoundCount] = i;
                  ++bsFoundCount;
               }
            }

            selectedIndices[1] = new int[bsFoundCount];
            System.arraycopy(bsFound, 0, selectedIndices[1], 0, bsFoundCount);
         }

         if (selectedIndices[1] != null) {
            bsCount = selectedIndices[1].length;
         }

         loadWnKeys();
         if (selectedIndices[2] != null) {
            wnCount = selectedIndices[2].length;
         }

         boolean localeSet = hasLocale;
         String operator = CMIDlet.instance.getAppProperty(keyPrefix + "-" + "OPERATOR");
         if (isEnabled(operator, 7)) {
            operatorCode = operator;
         }

         boolean showOperator = true;
         // Parsed as (localeSet && catalog OP disabled) || operatorCode disabled. Without a
         // locale, only the OPERATOR property decides. With one, the catalog OP entry must be
         // enabled too, and extractParam only needs operatorCode as a non-blank template for that
         // check.
         if (localeSet && !isEnabled(extractParam(CMIDlet.instance.getAppProperty(catalogPropKey), "OP", operatorCode), 7) || !isEnabled(operatorCode, 7)) {
            showOperator = false;
         }

         // Example: 2 main items, no BS items, 3 WN items and an operator page give pageOrder {0,
         // 2, 3}.
         int pageCount = 0;
         if (mainCount > 0) {
            ++pageCount;
         }

         if (bsCount > 0) {
            ++pageCount;
         }

         if (wnCount > 0) {
            ++pageCount;
         }

         if (showOperator) {
            ++pageCount;
         }

         pageOrder = new int[pageCount];
         int page = 0;
         if (mainCount > 0) {
            pageOrder[0] = 0;
            ++page;
         }

         if (bsCount > 0) {
            pageOrder[page++] = 1;
         }

         if (wnCount > 0) {
            pageOrder[page++] = 2;
         }

         if (showOperator) {
            pageOrder[page] = 3;
         }

         // For the same example, totalCount is 2 + 1 + 1 = 4.
         totalCount = mainCount;
         if (bsCount > 0) {
            totalCount += 1;
         }

         if (wnCount > 0) {
            totalCount += 1;
         }

         if (showOperator) {
            totalCount += 1;
         }

         initDone = true;
         hasItems = totalCount > 0;
         return hasItems;
      } else {
         return hasItems;
      }
   }

   /**
    * Finds "name=" in source and takes the text up to the next listDelimiter, or to the end,
    * trimmed. It returns null when an argument is null, the template is blank, the name is absent,
    * or the value is empty, "0", "NO" or "DEL" (case ignored). For example, value x7 with template
    * "a" + placeholderText + "b" yields "ax7b".
    */
   private static String extractParam(String source, String name, String template) {
      String result = null;
      if (template != null && source != null && name != null) {
         int start = source.indexOf(name + "=", 0);
         String trimmedTemplate = template.trim();
         if (start >= 0 && trimmedTemplate.length() > 0) {
            start += name.length() + 1;
            int end = source.indexOf(listDelimiter, start);
            if (end < 0) {
               end = source.length();
            }

            result = source.substring(start, end).trim();
            if (result.length() != 0 && result.compareTo("0") != 0 && result.toUpperCase().compareTo("NO") != 0 && result.toUpperCase().compareTo("DEL") != 0) {
               // OP keeps the raw value. Every other name needs a template containing
               // placeholderText, since an indexOf of -1 would make substring throw.
               if (name.compareTo("OP") != 0) {
                  // substitute the value into the template at the placeholder
                  int pos = trimmedTemplate.indexOf(placeholderText, 0);
                  result = trimmedTemplate.substring(0, pos) + result + trimmedTemplate.substring(pos + placeholderText.length());
               }
            } else {
               result = null;
            }
         }
      }

      return result;
   }

   /**
    * Splits text on delimiter and trims each part; for example, "a, b,c" with "," yields positions
    * {-1, 1, 4, 6} and parts "a", "b", "c". positions has room for 10 entries, so at most 8
    * delimiters (9 parts) fit before the array overflows.
    */
   private static String[] splitList(String text, String delimiter) {
      int[] positions = new int[10];
      int count = 0;
      positions[count++] = -1;

      // Searching again from pos + 1 finds adjacent delimiters one by one.
      for (int pos = text.indexOf(delimiter, 0); pos > 0; pos = text.indexOf(delimiter, pos + 1)) {
         positions[count++] = pos;
      }

      positions[count] = text.length();
      String[] parts = new String[count];

      for (int i = 0; i < count; ++i) {
         parts[i] = text.substring(positions[i] + 1, positions[i + 1]).trim();
      }

      return parts;
   }

   /**
    * False for null, and for a value that after trimming is empty, "DEL", "NO" or "0" in any
    * letter case.
    */
   private static boolean isEnabled(String value, int unused) {
      if (value == null) {
         return false;
      } else {
         value = value.trim();
         if (value.length() != 0 && value.toUpperCase().compareTo("DEL") != 0 && value.toUpperCase().compareTo("NO") != 0 && value.toUpperCase().compareTo("0") != 0) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Undoes the event registrations made in loading stage 10 and cancels running timers, so no
    * timer events reach the screen afterwards.
    */
   public final void dispose() {
      this.removeFromList(0);
      this.removeFromList(17);
      this.removeFromList(18);
      this.removeFromList(33);
      this.removeFromList(32);
      this.removeFromList(34);
      this.arrowSet = null;
      this.arrowItems = null;
      this.centerItem = null;
      this.footer = null;
      this.leftArrow = null;
      this.rightArrow = null;
      this.topItem = null;
      this.wnItems = null;
      this.bsItems = null;
      this.selectBox = null;
      this.frameBox = null;
      this.wnBoxes = null;
      this.entryBoxes = null;
      if (this.helpTimer > 0) {
         Timer.cancel(this.helpTimer);
         this.helpTimer = -1;
      }

      if (this.pressTimer > 0) {
         Timer.cancel(this.pressTimer);
         this.pressTimer = -1;
      }

      if (this.arrowTimer > 0) {
         Timer.cancel(this.arrowTimer);
         this.arrowTimer = -1;
      }

   }

   /**
    * Wraps step into range, drops the previous page's tiles and builds the layout for the page
    * kind at that step. It needs a non-empty pageOrder and, for list pages, the footer created in
    * loading stage 1, since the title sits under it.
    */
   private void showStep(int step) {
      this.topItem = null;
      this.wnItems = null;
      this.bsItems = null;
      this.centerItem = null;
      this.currentStep = step;
      if (this.currentStep < 0) {
         this.currentStep = pageOrder.length - 1;
      } else if (this.currentStep >= pageOrder.length) {
         this.currentStep = 0;
      }

      switch(pageOrder[this.currentStep]) {
      case 0: {
         // The image here and the text id below come from the same layout slot, chosen through
         // selectedItem.
         this.topItem = new Tile(0, 0, screenLayout[0][1][selectedIndices[0][this.selectedItem]]);
         this.topItem.bounds.setPosition((this.bounds.width - this.topItem.bounds.width) / 2, this.rowHeight);
         // The help timer posts event 34 every 500 ms, and each event toggles helpVisible, so the
         // help box blinks. It is only scheduled when none is running, so moving between pages 0
         // and 3 keeps one timer.
         if (this.helpTimer < 0) {
            this.helpTimer = Timer.schedule(500, 34, true);
            Timer.resume(this.helpTimer);
         }

         // Help box two thirds of the width, two lines tall and centred; a width of 240 gives a
         // box 160 wide at x 40.
         int helpW = (this.bounds.width << 1) / 3;
         int helpH = 2 * (BitmapFont.lineHeight(this.fontId) + this.bounds.height / 100);
         int helpX = (this.bounds.width - helpW) / 2;
         int helpY = (this.bounds.height - helpH) / 2;
         this.helpRect = new Rect(helpX, helpY, helpW, helpH);
         this.selectBox = new ScrollText(helpX, helpY, helpW, helpH, 412, this.smallFontId, (byte)1);
         int textW = this.topItem.bounds.width;
         int textX = (this.bounds.width - textW) / 2;
         int textY = this.rowHeight + this.topItem.bounds.height + this.margin;
         int textH = this.bounds.height - textY;
         int textId = screenLayout[0][0][selectedIndices[0][this.selectedItem]];
         this.frameBox = new ScrollText(textX, textY, textW, textH, textId, this.fontId, (byte)1);
         break;
      }
      case 1: {
         this.bsSelected = 0;
         if (this.helpTimer >= 0) {
            Timer.cancel(this.helpTimer);
            this.helpTimer = -1;
         }

         // Title row sits below the footer image, inset by one margin on each side.
         int titleW = this.bounds.width - 2 * this.margin;
         int titleX = (this.bounds.width - titleW) / 2;
         int titleY = this.rowHeight + this.footer.bounds.height + this.margin;
         int titleH = BitmapFont.lineHeight(this.fontId) + this.margin;
         Rect title = new Rect(titleX, titleY, titleW, titleH);
         this.frameBox = new ScrollText(titleX, titleY, titleW, titleH, 416, this.smallFontId, (byte)1);
         // The list has one extra row after the BS items: image 4 and text 417. Selecting it makes
         // handleEvent read the catalog "BS" entry.
         this.bsItems = new Tile[bsCount + 1];
         this.entryBoxes = new ScrollText[bsCount + 1];
         this.bsRects = new Rect[bsCount + 1];
         int listW = this.bounds.width * 3 / 4;
         int listX = (this.bounds.width - listW) / 2;
         int listTop = title.y + title.height + this.margin;
         int listH = this.bounds.height - listTop - this.margin;
         this.rowSpan = 2 * (BitmapFont.lineHeight(this.fontId) + this.margin);
         // Centres the rows in the space below the title. Example: listH 200, rowSpan 40 and 6
         // rows (240) give rowY = listTop - 20, so listArea is cut to 200 and moved down 27,
         // starting at listTop + 7.
         int rowY = listTop + (listH - this.rowSpan * (bsCount + 1)) / 2;
         this.listArea = new Rect(listX, rowY, listW, listH);
         if (rowY < listTop) {
            // list does not fit: clip to whole rows and start at the top
            this.listArea.setSize(-1, listH / this.rowSpan * this.rowSpan);
            this.listArea.translate(0, listTop - rowY + 7);
            rowY = this.listArea.y;
         }

         // Each row is one rowSpan tall, stacked from rowY, and its rect is the one later shifted
         // when scrolling.
         for (int i = 0; i < bsCount; ++i) {
            this.bsItems[i] = new Tile(0, 0, screenLayout[1][1][selectedIndices[1][i]], (byte)-1);
            this.bsRects[i] = new Rect(listX, rowY, listW, this.rowSpan);
            Rect textRect = new Rect(this.bsRects[i]);
            textRect.x += this.margin;
            // The text width loses the tile width plus three margins: left of the tile, between
            // tile and text, and at the right edge.
            textRect.width -= this.bsItems[i].bounds.width + 3 * this.margin;
            int textId = screenLayout[1][0][selectedIndices[1][i]];
            this.entryBoxes[i] = new ScrollText(textRect.x, textRect.y, textRect.width, textRect.height, textId, this.fontId, (byte)0);
            rowY += this.rowSpan;
         }

         this.bsItems[bsCount] = new Tile(0, 0, 4, (byte)-1);
         this.bsRects[bsCount] = new Rect(listX, rowY, listW, this.rowSpan);
         Rect lastRect = new Rect(this.bsRects[bsCount]);
         lastRect.x += this.margin;
         lastRect.width -= this.bsItems[bsCount].bounds.width + 3 * this.margin;
         this.entryBoxes[bsCount] = new ScrollText(lastRect.x, lastRect.y, lastRect.width, lastRect.height, 417, this.fontId, (byte)0);
         // Compares the space against all rows, including the extra one.
         this.scrollable = this.listArea.height < this.rowSpan * (bsCount + 1);
         break;
      }
      case 2: {
         this.wnSelected = 0;
         if (this.helpTimer >= 0) {
            Timer.cancel(this.helpTimer);
            this.helpTimer = -1;
         }

         int titleW = this.bounds.width - 2 * this.margin;
         int titleX = (this.bounds.width - titleW) / 2;
         int titleY = this.rowHeight + this.footer.bounds.height + this.margin;
         int titleH = BitmapFont.lineHeight(this.fontId) + this.margin;
         Rect title = new Rect(titleX, titleY, titleW, titleH);
         this.frameBox = new ScrollText(titleX, titleY, titleW, titleH, 415, this.smallFontId, (byte)1);
         // Same layout as the BS page, using title text 415 and extra-row text 418; selecting the
         // extra row makes handleEvent read the catalog WN entry.
         this.wnItems = new Tile[wnCount + 1];
         this.wnBoxes = new ScrollText[wnCount + 1];
         this.wnRects = new Rect[wnCount + 1];
         int listW = this.bounds.width * 3 / 4;
         int listX = (this.bounds.width - listW) / 2;
         int listTop = title.y + title.height + this.margin;
         int listH = this.bounds.height - listTop - this.margin;
         this.rowSpan = 2 * (BitmapFont.lineHeight(this.fontId) + this.margin);
         int rowY = listTop + (listH - this.rowSpan * (wnCount + 1)) / 2;
         this.listArea = new Rect(listX, rowY, listW, listH);
         if (rowY < listTop) {
            // list does not fit: clip to whole rows and start at the top
            this.listArea.setSize(-1, listH / this.rowSpan * this.rowSpan);
            this.listArea.translate(0, listTop - rowY + 7);
            rowY = this.listArea.y;
         }

         for (int i = 0; i < wnCount; ++i) {
            this.wnItems[i] = new Tile(0, 0, screenLayout[2][1][selectedIndices[2][i]], (byte)-1);
            this.wnRects[i] = new Rect(listX, rowY, listW, this.rowSpan);
            Rect textRect = new Rect(this.wnRects[i]);
            textRect.x += this.margin;
            textRect.width -= this.wnItems[i].bounds.width + 3 * this.margin;
            int textId = screenLayout[2][0][selectedIndices[2][i]];
            this.wnBoxes[i] = new ScrollText(textRect.x, textRect.y, textRect.width, textRect.height, textId, this.fontId, (byte)0);
            rowY += this.rowSpan;
         }

         this.wnItems[wnCount] = new Tile(0, 0, 4, (byte)-1);
         this.wnRects[wnCount] = new Rect(listX, rowY, listW, this.rowSpan);
         Rect lastRect = new Rect(this.wnRects[wnCount]);
         lastRect.x += this.margin;
         lastRect.width -= this.wnItems[wnCount].bounds.width + 3 * this.margin;
         this.wnBoxes[wnCount] = new ScrollText(lastRect.x, lastRect.y, lastRect.width, lastRect.height, 418, this.fontId, (byte)0);
         this.scrollable = this.listArea.height < this.rowSpan * (wnCount + 1);
         break;
      }
      case 3: {
         // Operator page: a centred tile, the help box at the bottom, and text 413 in a box three
         // quarters the tile's size, centred over it.
         this.centerItem = new Tile(0, 0, 16842757, (byte)-1);
         this.centerItem.bounds.setPosition((this.bounds.width - this.centerItem.bounds.width) / 2, (this.bounds.height - this.centerItem.bounds.height) / 2);
         if (this.helpTimer < 0) {
            this.helpTimer = Timer.schedule(500, 34, true);
            Timer.resume(this.helpTimer);
         }

         int helpW = (this.bounds.width << 1) / 3;
         int helpH = 2 * (BitmapFont.lineHeight(this.fontId) + this.margin);
         int helpX = (this.bounds.width - helpW) / 2;
         int helpY = this.bounds.height - helpH - this.margin;
         this.helpRect = new Rect(helpX, helpY, helpW, helpH);
         this.selectBox = new ScrollText(helpX, helpY, helpW, helpH, 414, this.smallFontId, (byte)1);
         int textH = this.centerItem.bounds.height * 3 / 4;
         int textW = this.centerItem.bounds.width * 3 / 4;
         int textX = (this.bounds.width - textW) / 2;
         int textY = (this.bounds.height - textH) / 2;
         this.frameBox = new ScrollText(textX, textY, textW, textH, 413, this.smallFontId, (byte)1);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Loads every image id listed for a page kind, whether or not its key passed the filter.
    */
   private static void preloadImages(int page) {
      for (int i = 0; i < screenLayout[page][1].length; ++i) {
         Cleanup.loadImage(screenLayout[page][1][i]);
      }

   }

   /**
    * Runs one loading stage per call, then bumps stage and repaints so the progress bar advances.
    */
   private void advanceStage() {
      switch(this.stage) {
      case 0:
         this.loading = true;
         break;
      case 1:
         // Kind 4 holds the shared arrow and footer images used below.
         preloadImages(4);
         this.arrowItems = new Tile[2][];

         for (int side = 0; side < 2; ++side) {
            this.arrowItems[side] = new Tile[2];

            for (int state = 0; state < this.arrowIds[side].length; ++state) {
               this.arrowItems[side][state] = new Tile(0, 0, this.arrowIds[side][state], (byte)-1);
            }
         }

         // Arrows are centred vertically, the left one at the left edge and the right one flush
         // right; both states share a position so swapping them does not move the arrow.
         for (int state = 0; state < 2; ++state) {
            this.arrowItems[0][state].bounds.setPosition(0, (this.bounds.height - this.arrowItems[0][state].bounds.height) / 2);
            this.arrowItems[1][state].bounds.setPosition(this.bounds.width - this.arrowItems[1][state].bounds.width, (this.bounds.height - this.arrowItems[1][state].bounds.height) / 2);
         }

         this.arrowSet = new Tile[2];
         this.arrowSet[0] = this.arrowItems[0][0];
         this.arrowSet[1] = this.arrowItems[1][0];
         this.leftArrow = new Tile(0, 0, 65538, (byte)-1);
         this.leftArrow.bounds.setPosition(this.bounds.x, this.bounds.y + this.bounds.height - this.leftArrow.bounds.height);
         this.rightArrow = new Tile(0, 0, 131074, (byte)-1);
         this.rightArrow.bounds.setPosition(this.bounds.x + this.bounds.width - this.rightArrow.bounds.width, this.bounds.y + this.bounds.height - this.leftArrow.bounds.height);
         this.footer = new Tile(0, 0, 65536, (byte)-1);
         this.footer.bounds.setPosition(this.bounds.x + (this.bounds.width - this.footer.bounds.width) / 2, this.rowHeight);
         break;
      case 2:
         Cleanup.loadImage(3);
         this.fontId = 0;
         break;
      case 3:
         Cleanup.loadImage(16777219);
         this.smallFontId = 1;
         break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         // preload the images of one page per stage
         if (this.queueLen > 0) {
            int page = pageOrder[--this.queueLen];
            // For the main page, only images of the main keys that passed the filter are loaded.
            if (page == 0) {
               for (int i = 0; i < mainCount; ++i) {
                  Cleanup.loadImage(screenLayout[0][1][selectedIndices[0][i]]);
               }
            } else {
               preloadImages(page);
            }
         }
         break;
      case 10:
         // Starts the bounce timer (event 32 every 33 ms) only when there is something to show.
         if (totalCount > 0) {
            this.arrowTimer = Timer.schedule(33, 32, true);
            Timer.resume(this.arrowTimer);
         }

         this.loading = false;
         this.showStep(0);
         // Leaves loading mode: stops receiving loading ticks and registers for key, select, back
         // and timer events.
         this.removeFromList(28);
         this.addToList(0);
         this.addToList(17);
         this.addToList(18);
         this.addToList(33);
         this.addToList(32);
         this.addToList(34);
         break;
      default:
         break;
      }

      ++this.stage;
      this.requestRepaint();
   }

   /**
    * Draws a white wedge of four lines, 8, 6, 4 and 2 pixels wide, pointing down; its widest line
    * lies 2 * margin below the list. paint shows it while rows lie below the selection.
    */
   private void drawArrowBelow(Graphics g, Rect bounds) {
      int x = bounds.x + (bounds.width - 7) / 2;
      int y = bounds.y + bounds.height + 7 + 2 * this.margin;
      g.setColor(16777215);

      for (int i = 7; i >= 4; --i) {
         g.drawLine(x + i, y - i, x + 7 - i, y - i);
      }
   }

   /**
    * Mirror of drawArrowBelow, placed above the list and pointing up. paint shows it while rows lie
    * above the selection.
    */
   private void drawArrowAbove(Graphics g, Rect bounds) {
      int x = bounds.x + (bounds.width - 7) / 2;
      // The widest line lands at y + 7, which is 2 * margin + 1 above the list top, and the lines
      // narrow upward.
      int y = bounds.y - 7 - 2 * this.margin - 1;
      g.setColor(16777215);

      for (int i = 7; i >= 4; --i) {
         g.drawLine(x + i, y + i, x + 7 - i, y + i);
      }
   }

   /**
    * Places the tile and text inside bounds on every paint, since rows move when the list scrolls.
    * The text starts after the tile plus two margins, and the selected row gets a white outline.
    */
   private void drawRow(Graphics g, Rect bounds, Tile tile, ScrollText text, boolean selected) {
      if (tile != null) {
         tile.bounds.setPosition(bounds.x + this.margin, bounds.y + (bounds.height - tile.bounds.height) / 2);
         tile.paint(g);
      }

      text.bounds.setPosition(bounds.x + tile.bounds.width + 2 * this.margin, bounds.y + (bounds.height - text.bounds.height) / 2);
      text.paint(g);
      if (selected) {
         g.setColor(16777215);
         g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
      }
   }

   /**
    * Fills the text box's bounds with color, then draws its text on top.
    */
   private static void drawBox(Graphics g, ScrollText text, int color) {
      g.setColor(color);
      g.fillRect(text.bounds.x, text.bounds.y, text.bounds.width, text.bounds.height);
      text.paint(g);
   }

   /**
    * While loading, draws a black screen with a title and progress bar; afterwards, draws the
    * current page, the frame text, the side arrows and the corner images.
    */
   public final void paint(Graphics graphics) {
      if (this.loading) {
         graphics.setColor(0);
         graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
         if (this.fontId >= 0) {
            // The title is drawn only once stage 2 has set fontId; before that it is still -1.
            byte[] title = Cleanup.getChunk((byte) 3, 410);
            int titleWidth = BitmapFont.textWidth(title, this.fontId);
            int x = (this.bounds.width - titleWidth) / 2;
            int y = this.bounds.height / 2 - BitmapFont.lineHeight(this.fontId) - this.margin;
            BitmapFont.drawText(title, x, y, graphics, this.fontId);
         }

         // loading progress bar
         int barY = this.bounds.height / 2;
         int barWidth = this.bounds.width * 3 / 4;
         int progress = this.stage;
         if (progress > 10) {
            progress = 10;
         }

         int barX = (this.bounds.width - barWidth) / 2;
         graphics.setColor(16777215);
         graphics.drawRect(barX, barY, barWidth, 6);
         // The bar is filled in tenths of its inner width; for example, barWidth 180 at stage 5
         // gives 176 * 5 / 10 + 1 = 89.
         int fillWidth = (barWidth - 2 - 2) * progress / 10 + 1;
         graphics.setColor(16711680);
         graphics.fillRect(barX + 1 + 1, barY + 1 + 1, fillWidth, 3);
      } else {
         graphics.setClip(0, 0, this.bounds.width, this.bounds.height);
         switch(pageOrder[this.currentStep]) {
         case 0:
            Preferences.drawGradient(graphics, this.bounds, 201756, 35031);
            this.topItem.paint(graphics);
            if (this.helpVisible) {
               drawBox(graphics, this.selectBox, 16711680);
            }
            break;
         case 1:
            Preferences.drawGradient(graphics, this.bounds, 201756, 35031);
            if (this.scrollable && this.bsSelected > 0) {
               this.drawArrowAbove(graphics, this.listArea);
            }

            if (this.scrollable && this.bsSelected < bsCount) {
               this.drawArrowBelow(graphics, this.listArea);
            }

            // The clip is saved and restored around the rows so that the footer and arrows drawn
            // afterwards are not cut to listArea.
            Rect oldClip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
            graphics.setClip(this.listArea.x, this.listArea.y, this.listArea.width, this.listArea.height);

            for (int row = 0; row < bsCount + 1; ++row) {
               this.drawRow(graphics, this.bsRects[row], this.bsItems[row], this.entryBoxes[row], row == this.bsSelected);
            }

            graphics.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
            this.footer.paint(graphics);
            break;
         case 2:
            Preferences.drawGradient(graphics, this.bounds, 201756, 35031);
            if (this.scrollable && this.wnSelected > 0) {
               this.drawArrowAbove(graphics, this.listArea);
            }

            if (this.scrollable && this.wnSelected < wnCount) {
               this.drawArrowBelow(graphics, this.listArea);
            }

            Rect oldClip2 = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
            graphics.setClip(this.listArea.x, this.listArea.y, this.listArea.width, this.listArea.height);

            for (int row = 0; row < wnCount + 1; ++row) {
               this.drawRow(graphics, this.wnRects[row], this.wnItems[row], this.wnBoxes[row], row == this.wnSelected);
            }

            graphics.setClip(oldClip2.x, oldClip2.y, oldClip2.width, oldClip2.height);
            this.footer.paint(graphics);
            break;
         case 3:
            Preferences.drawGradient(graphics, this.bounds, 16756742, 16052737);
            this.centerItem.paint(graphics);
            this.footer.paint(graphics);
            if (this.helpVisible) {
               drawBox(graphics, this.selectBox, 16711680);
            }
            break;
         default:
            break;
         }

         this.frameBox.paint(graphics);
         // Side arrows appear under the same condition that enables left/right navigation.
         if (totalCount > 1) {
            this.arrowSet[0].paint(graphics);
            this.arrowSet[1].paint(graphics);
         }

         this.leftArrow.paint(graphics);
         this.rightArrow.paint(graphics);
      }
   }

   /**
    * Dispatches on event: 17 selects, 18 goes back, 0 carries a key code, 32 to 34 are timer
    * ticks, and 28 is a loading tick.
    */
   public final void handleEvent(int event, int key) {
      if (event == 17) {
         String result = "";
         switch(pageOrder[this.currentStep]) {
         case 0:
            result = getPropertyValue(mainKeys[selectedIndices[0][this.selectedItem]], 7, mainPropKey, storeLocale, hasLocale);
            break;
         case 1:
            // The extra row reads the catalog BS entry, using operatorCode plus suffixKey as its
            // template.
            if (this.bsSelected == bsCount) {
               result = extractParam(CMIDlet.instance.getAppProperty(catalogPropKey), "BS", operatorCode + suffixKey);
            } else {
               result = getPropertyOrNull(bsKeys[selectedIndices[1][this.bsSelected]], 7, bsPropKey, keyPrefix + "-" + "BS", hasLocale);
            }
            break;
         case 2:
            if (this.wnSelected == wnCount) {
               result = extractParam(CMIDlet.instance.getAppProperty(catalogPropKey), "WN", operatorCode + suffixKey);
            } else {
               result = getPropertyOrNull(wnKeys[selectedIndices[2][this.wnSelected]], 7, wnPropKey, keyPrefix + "-" + "WN", hasLocale);
            }
            break;
         case 3:
            result = operatorCode;
            break;
         default:
            break;
         }

         // suffixValue is appended after separator only when storeLocale, lower-cased, contains
         // keyword but not separator, and both result and suffixValue are non-empty.
         if (result != null && result.length() > 0 && suffixValue != null && suffixValue.length() > 0 && storeLocale != null && storeLocale.toLowerCase().indexOf(separator, 0) == -1 && storeLocale.toLowerCase().indexOf(keyword, 0) >= 0) {
            result = result + separator + suffixValue;
         }

         // The chosen value is left in pendingText for the handler of event 30; event 18 clears it
         // and posts 31.
         pendingText = result;
         EventDispatcher.postEvent(30);
      } else if (event == 18) {
         pendingText = null;
         EventDispatcher.postEvent(31);
      } else if (event == 0) {
         // Key -1 moves the selection up one row on list pages and does nothing on the main or
         // operator page.
         if (key == -1) {
            pendingText = null;
            switch(pageOrder[this.currentStep]) {
            case 0:
            default:
               break;
            case 1:
               if (this.bsSelected > 0) {
                  --this.bsSelected;
                  // When the list overflows and the newly selected row lies above the visible
                  // area, every row moves down one rowSpan so that row becomes the first one
                  // shown. All rows are repainted because the highlight moves too.
                  boolean shift = this.listArea.height < this.rowSpan * (bsCount + 1) && this.bsRects[this.bsSelected].y < this.listArea.y;

                  for (int i = 0; i < bsCount + 1; ++i) {
                     if (shift) {
                        this.bsRects[i].translate(0, this.rowSpan);
                     }

                     this.repaintRegion(this.bsRects[i]);
                  }
               }
               break;
            case 2:
               if (this.wnSelected > 0) {
                  --this.wnSelected;
                  boolean shift = this.listArea.height < this.rowSpan * (wnCount + 1) && this.wnRects[this.wnSelected].y < this.listArea.y;

                  for (int i = 0; i < wnCount + 1; ++i) {
                     if (shift) {
                        this.wnRects[i].translate(0, this.rowSpan);
                     }

                     this.repaintRegion(this.wnRects[i]);
                  }
               }
            }
         } else if (key == -2) {
            pendingText = null;
            switch(pageOrder[this.currentStep]) {
            case 0:
            default:
               break;
            case 1:
               if (this.bsSelected < bsCount) {
                  ++this.bsSelected;
                  // Mirror of the upward case: a row below the visible area shifts every row up
                  // one rowSpan.
                  boolean shift = this.listArea.height < this.rowSpan * (bsCount + 1) && this.bsRects[this.bsSelected].y >= this.listArea.y + this.listArea.height;

                  for (int i = 0; i < bsCount + 1; ++i) {
                     if (shift) {
                        this.bsRects[i].translate(0, -this.rowSpan);
                     }

                     this.repaintRegion(this.bsRects[i]);
                  }
               }
               break;
            case 2:
               if (this.wnSelected < wnCount) {
                  ++this.wnSelected;
                  boolean shift = this.listArea.height < this.rowSpan * (wnCount + 1) && this.wnRects[this.wnSelected].y >= this.listArea.y + this.listArea.height;

                  for (int i = 0; i < wnCount + 1; ++i) {
                     if (shift) {
                        this.wnRects[i].translate(0, -this.rowSpan);
                     }

                     this.repaintRegion(this.wnRects[i]);
                  }
               }
            }
         } else if (key == -3) {
            // Left: shows the pressed left arrow for a moment, then steps back through the main
            // items or to the previous page.
            pendingText = null;
            if (totalCount > 1) {
               if (this.pressTimer < 0) {
                  this.arrowSet[0] = this.arrowItems[0][1];
                  this.pressTimer = Timer.schedule(99, 33, false);
                  Timer.resume(this.pressTimer);
               }

               // Example: on the main page with selectedItem 1, the item becomes 0 and the page
               // stays. At item 0, the previous page opens, wrapping to the last page from step 0.
               if (pageOrder[this.currentStep] == 0 && this.selectedItem > 0) {
                  --this.selectedItem;
                  this.pendingStep = this.currentStep;
               } else {
                  // Landing on the main page from the right starts at its last item.
                  this.selectedItem = mainCount - 1;
                  this.pendingStep = this.currentStep - 1;
               }

               this.showStep(this.pendingStep);
               this.requestRepaint();
            }
         } else if (key == -4) {
            pendingText = null;
            if (totalCount > 1) {
               if (this.pressTimer < 0) {
                  this.arrowSet[1] = this.arrowItems[1][1];
                  this.pressTimer = Timer.schedule(99, 33, false);
                  Timer.resume(this.pressTimer);
               }

               if (pageOrder[this.currentStep] == 0 && this.selectedItem < mainCount - 1) {
                  ++this.selectedItem;
                  this.pendingStep = this.currentStep;
               } else {
                  // Landing on the main page from the left starts at its first item.
                  this.selectedItem = 0;
                  this.pendingStep = this.currentStep + 1;
               }

               this.showStep(this.pendingStep);
               this.requestRepaint();
            }
         }
      } else if (event == 32) {
         // bounce the side arrows back and forth
         if (this.scrollForward && this.arrowSet[0].bounds.x >= scrollLimit || !this.scrollForward && this.arrowSet[0].bounds.x <= 0) {
            this.scrollForward = !this.scrollForward;
         }

         if (this.scrollForward) {
            for (int state = 0; state < 2; ++state) {
               // Both states are moved so that a pressed image appears where the normal one is.
               this.arrowItems[0][state].bounds.translate(scrollStep, 0);
               this.arrowItems[1][state].bounds.translate(-scrollStep, 0);
            }
         } else {
            for (int state = 0; state < 2; ++state) {
               this.arrowItems[0][state].bounds.translate(-scrollStep, 0);
               this.arrowItems[1][state].bounds.translate(scrollStep, 0);
            }
         }

         Rect dirty;
         (dirty = new Rect(this.arrowItems[0][0].bounds)).expandTo(this.arrowItems[1][0].bounds);
         dirty.expand(2 * scrollStep, 0);
         dirty.translate(-scrollStep, 0);
         this.repaintRegion(dirty);
      } else if (event == 33) {
         // The one-shot press timer posts event 33 after 99 ms; normal images return, and the id
         // is reset so the next press can schedule again.
         this.arrowSet[0] = this.arrowItems[0][0];
         this.arrowSet[1] = this.arrowItems[1][0];
         if (this.pressTimer >= 0) {
            Timer.cancel(this.pressTimer);
            this.pressTimer = -1;
         }

         Rect dirty;
         (dirty = new Rect(this.arrowSet[0].bounds)).expandTo(this.arrowSet[1].bounds);
         dirty.expand(2 * scrollStep, 0);
         dirty.translate(-scrollStep, 0);
         this.repaintRegion(dirty);
      } else if (event == 34) {
         // Help box blink: toggled by the repeating 500 ms timer and repainted only in helpRect.
         this.helpVisible = !this.helpVisible;
         this.repaintRegion(this.helpRect);
      } else if (event == 28 && this.loading && this.stage <= this.maxStage) {
         this.advanceStage();
      }

   }

   static {
      suffixValue = "";
      // The BS and WN image lists hold one more entry than their text lists; the trailing 4 is the
      // same image id used for the extra row tile in showStep.
      screenLayout = new int[][][]{{{376, 377, 378}, {11, 12, 13}}, {{384, 385, 386, 387}, {7, 8, 9, 10, 4}}, {{392, 393, 394, 395}, {14, 15, 16, 17, 4}}, {{-1}, {16842757}}, {{-1}, {65536, 65538, 131074, 65537, 131073, 16842753, 16908289}}};
      hasLocale = false;
      // The side arrows move scrollStep pixels per tick within a range of scrollLimit pixels.
      scrollStep = 1;
      scrollLimit = 6;
   }
}
