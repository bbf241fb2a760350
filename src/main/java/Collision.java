/*
 * Plays a scrolling map screen: onEnter loads map entries into objects and measures their bounding
 * box, key events set direction flags, and each event 28 runs computeBounds, which moves the
 * player or scrolls the map 4 pixels, resolves contact with objects and returns the whole screen
 * as dirty when anything changed. Touching an object whose image matches typeCodes adds energy,
 * freezes movement and shows slot 44; when event 16 reports that slot finished, the object is
 * removed. paint draws visible objects, a line from the map corner to the player, and the current
 * walk frame. Positions are kept in screen coordinates; map coordinates are screen minus
 * mapOffsetX/mapOffsetY.
 */
import javax.microedition.lcdui.Graphics;

public final class Collision extends Screen {

   /**
    * Image ids compared with objects[][4] to detect collectibles; the matching index selects the
    * energy from typeEnergies, and index 3 ends play once its collect slot finishes.
    */
   private static final int[] typeCodes = new int[]{131171, 262243, 196707, 65635};
   /**
    * Indexed in step with typeCodes; the matching value is passed to addEnergy when an object is
    * collected.
    */
   private static int[] typeEnergies = new int[]{50, 100, 200, 750};
   private int mapOffsetX;
   private int mapOffsetY;
   /**
    * After onEnter: minimum x, minimum y, width and height of all map entries.
    */
   private int[] mapBounds;
   /**
    * Player hit box in screen coordinates (x, y, width, height), copied from panel 1 of slot 42.
    */
   private int[] playerRect;
   /**
    * Indexed by walkFrame, which takes the values 0, 1, 2, 3 and 6.
    */
   private int[] walkFrames = new int[]{65636, 131172, 196708, 262244, 327780, 393316, 458852};
   /**
    * Current walk frame; 6 is set when the player has no support and blocks new key presses until
    * support is found.
    */
   private int walkFrame = 0;
   /**
    * Drawn frame rectangle, recomputed in paint so it is centred horizontally on playerRect and
    * shares its top.
    */
   private int[] spriteRect;
   /**
    * False while the collect slot 44 plays or after play ends; computeBounds then returns null and
    * the player is not drawn.
    */
   private boolean canMove = true;
   // Each row: x, y, width, height, image id (-10 for an invisible block, -1 once removed).
   private int[][] objects;
   private int objCount = 0;
   private int animTick = 0;
   private PaintedRect tint;
   /**
    * Map height divided by 85, so each tint channel drops by one per that many pixels of vertical
    * scroll.
    */
   private int redScale;
   private int greenScale;
   private int blueScale;
   /**
    * Index of the collected object, read when event 16 with argument 44 arrives.
    */
   private int hitIndex;
   private boolean moveLeft;
   private boolean moveRight;
   private boolean moveUp;
   private boolean moveDown;
   private int collectibleCount = 0;
   private int collected = 0;
   /**
    * Bottom edge of the lowest image entry; the player's bottom is clamped to it in map
    * coordinates.
    */
   private int mapBottom;

   public Collision() {
   }

   public final void onEnter() {
      AudioPlayer.preload(3, (byte)0);
      int slot = SlotManager.add((byte)42);
      this.tint = ElementRegistry.getPanel(slot, 0);
      this.tint.bounds.setBottom(ElementRegistry.getScreenHeight() - 18);
      Sprite player = ElementRegistry.getPanel(slot, 1);
      this.playerRect = new int[4];
      this.playerRect[0] = player.bounds.x;
      this.playerRect[1] = player.bounds.y;
      this.playerRect[2] = player.bounds.width;
      this.playerRect[3] = player.bounds.height;
      // Only the panel's rectangle is kept; the panel itself is removed.
      ElementRegistry.removeObject(player);
      this.spriteRect = new int[4];
      this.bounds = new Rect(this.tint.bounds);
      ElementRegistry.addObject(slot, this, true);
      this.collectibleCount = 0;
      // Starts at zeros, so the measured box always includes the origin even if every entry lies
      // to its right or below.
      this.mapBounds = new int[4];
      int entryCount = Cleanup.getFrameSize(43, 0);
      this.objects = new int[entryCount][5];

      for(this.objCount = 0; this.objCount < entryCount; ++this.objCount) {
         int[] entry = Cleanup.decodeEntry(43, 0, this.objCount);
         this.objects[this.objCount][0] = entry[1];
         this.objects[this.objCount][1] = entry[2];
         // Type 0 is an image whose size comes from the image; any other type is an invisible
         // block (-10) sized by the entry's fourth and fifth fields.
         if(entry[0] == 0) {
            int imageId = Cleanup.packId(entry[3], entry[4], 0);
            this.objects[this.objCount][4] = imageId;
            this.objects[this.objCount][2] = Cleanup.getImageWidth(imageId);
            this.objects[this.objCount][3] = Cleanup.getImageHeight(imageId);
         } else {
            this.objects[this.objCount][4] = -10;
            this.objects[this.objCount][2] = entry[3];
            this.objects[this.objCount][3] = entry[4];
         }

         // Counts entries whose fourth field is 99, shown as the total in the collected/total
         // status text.
         if(entry[3] == 99) {
            ++this.collectibleCount;
         }

         if(this.objects[this.objCount][0] < this.mapBounds[0]) {
            this.mapBounds[0] = this.objects[this.objCount][0];
         }

         if(this.objects[this.objCount][1] < this.mapBounds[1]) {
            this.mapBounds[1] = this.objects[this.objCount][1];
         }

         if(this.objects[this.objCount][0] + this.objects[this.objCount][2] > this.mapBounds[2]) {
            this.mapBounds[2] = this.objects[this.objCount][0] + this.objects[this.objCount][2];
         }

         if(this.objects[this.objCount][1] + this.objects[this.objCount][3] > this.mapBounds[3]) {
            this.mapBounds[3] = this.objects[this.objCount][1] + this.objects[this.objCount][3];
            // Only image entries update mapBottom, so invisible blocks can widen the box without
            // lowering the floor.
            if(entry[0] == 0) {
               this.mapBottom = this.mapBounds[3];
            }
         }
      }

      // Turns right and bottom edges into width and height, then offsets the map so its top-left
      // corner sits at screen origin.
      this.mapBounds[2] -= this.mapBounds[0];
      this.mapBounds[3] -= this.mapBounds[1];
      this.mapOffsetX = -this.mapBounds[0];
      this.mapOffsetY = -this.mapBounds[1];
      this.tint.setColor(14544639);
      // Map height must be at least 85, otherwise the scales are zero and the tint division in
      // computeBounds fails; for height 850 each scale is 10.
      this.redScale = this.mapBounds[3] / 85;
      this.greenScale = this.mapBounds[3] / 85;
      this.blueScale = this.mapBounds[3] / 85;
      this.sendStatus();
   }

   public final void onBeginPlay(int level) {
      // Listeners registered here are removed again in onReset.
      this.addToList(0);
      this.addToList(2);
      this.addToList(16);
      this.addToList(3);
      this.addToList(5);
      this.addToList(4);
   }

   public final void onCommand(int event, int arg) {
      // Arguments -1 to -4 select up, down, left and right; presses are ignored while walkFrame is 6,
      // but releases (event 2) are always honoured.
      if(event == 0 && this.walkFrame != 6) {
         switch(arg) {
         case -4:
            this.moveRight = true;
            return;
         case -3:
            this.moveLeft = true;
            return;
         case -2:
            this.moveDown = true;
            return;
         case -1:
            this.moveUp = true;
            return;
         default:
            return;
         }
      } else if(event == 2) {
         switch(arg) {
         case -4:
            this.moveRight = false;
            return;
         case -3:
            this.moveLeft = false;
            return;
         case -2:
            this.moveDown = false;
            return;
         case -1:
            this.moveUp = false;
         default:
         }
      } else if(event == 16) {
         // End of the collect animation: moving resumes and the collected object's area is
         // repainted before it is marked removed.
         if(arg == 44) {
            SlotManager.removeSlot((byte)44);
            this.repaintRegion(this.bounds);
            this.canMove = true;
            int[] hitObject = this.objects[this.hitIndex];
            this.repaintRegion(new Rect(hitObject[0] + this.mapOffsetX, hitObject[1] + this.mapOffsetY, hitObject[2], hitObject[3]));
            // Collecting the last type code ends play and starts slot 45 at the sprite; its own
            // event 16 then deactivates the screen.
            if(hitObject[4] == typeCodes[3]) {
               Config3.playing = false;
               SlotManager.add((byte)45);
               SlotManager.moveSlot((byte)45, this.spriteRect[0], this.spriteRect[1], true);
               this.releaseKeys();
               this.canMove = false;
            }

            // -1 makes later collision checks and paint skip this object.
            hitObject[4] = -1;
         } else if(arg == 45) {
            this.deactivate();
         }
      }

   }

   protected final Rect computeBounds() {
      if(!this.canMove) {
         return null;
      } else {
         boolean changed = false;
         if(this.moveLeft) {
            // The map scrolls while it is not at its left edge and the player is in the left half;
            // otherwise the player moves, and the flag clears at the screen edge.
            if(this.mapOffsetX < -this.mapBounds[0] && this.spriteRect[0] + this.spriteRect[2] <= this.bounds.width >> 1) {
               this.mapOffsetX += 4;
               changed = true;
            } else if(this.spriteRect[0] > this.bounds.x) {
               this.playerRect[0] -= 4;
               changed = true;
            } else {
               this.moveLeft = false;
            }
         }

         if(this.moveRight) {
            if(this.mapOffsetX > -(this.mapBounds[0] + this.mapBounds[2]) + this.bounds.width && this.spriteRect[0] >= this.bounds.width >> 1) {
               this.mapOffsetX -= 4;
               changed = true;
            } else if(this.spriteRect[0] + this.spriteRect[2] < this.bounds.x + this.bounds.width) {
               this.playerRect[0] += 4;
               changed = true;
            } else {
               this.moveRight = false;
            }
         }

         if(this.moveDown) {
            // Downward movement stops once the player's bottom, in map coordinates, reaches
            // mapBottom.
            if(this.playerRect[1] + this.playerRect[3] - this.mapOffsetY < this.mapBottom) {
               if(this.mapOffsetY > -(this.mapBounds[1] + this.mapBounds[3]) + this.bounds.height && this.spriteRect[1] >= this.bounds.height >> 1) {
                  this.mapOffsetY -= 4;
                  changed = true;
               } else if(this.spriteRect[1] + this.spriteRect[3] < this.bounds.y + this.bounds.height) {
                  this.playerRect[1] += 4;
                  changed = true;
               } else {
                  this.moveDown = false;
               }
            } else {
               this.moveDown = false;
            }
         }

         if(this.moveUp) {
            if(this.mapOffsetY < -this.mapBounds[1] && this.spriteRect[1] + this.spriteRect[3] <= this.bounds.height >> 1) {
               this.mapOffsetY += 4;
               changed = true;
            } else if(this.spriteRect[1] > this.bounds.y) {
               this.playerRect[1] -= 4;
               changed = true;
            } else {
               this.moveUp = false;
            }
         }

         // Keeps the player from sinking below the floor after any vertical move or scroll.
         if(this.playerRect[1] + this.playerRect[3] - this.mapOffsetY > this.mapBottom) {
            this.playerRect[1] = this.mapBottom - this.playerRect[3] + this.mapOffsetY;
         }

         int hitType = -1;
         int overlap = 0;

         for(int index = 0; index < this.objCount; ++index) {
            // Object converted to screen coordinates to compare with playerRect.
            int[] objRect = new int[]{this.objects[index][0] + this.mapOffsetX, this.objects[index][1] + this.mapOffsetY, this.objects[index][2], this.objects[index][3]};
            if(this.objects[index][4] != -1 && intersect(this.playerRect, objRect) != null) {
               int imageId = this.objects[index][4];
               int typeIndex = -1;

               for(int code = 0; code < typeCodes.length; ++code) {
                  if(typeCodes[code] == imageId) {
                     typeIndex = code;
                     break;
                  }
               }

               // Collecting either scrolls the map so the object's top is at mid-screen, or snaps
               // the player onto it; the loop stops at the first collectible.
               if(typeIndex >= 0) {
                  hitType = 99;
                  this.addEnergy(typeEnergies[typeIndex]);
                  if(this.mapOffsetY > -(this.mapBounds[1] + this.mapBounds[3]) + this.bounds.height && objRect[1] >= this.bounds.height >> 1) {
                     this.mapOffsetY -= objRect[1] - (this.bounds.height >> 1);
                     changed = true;
                  } else {
                     this.spriteRect[1] = this.playerRect[1] = objRect[1];
                  }

                  this.playerRect[0] = objRect[0];
                  this.spriteRect[0] = this.playerRect[0] - (this.spriteRect[2] - this.playerRect[2] >> 1);
                  ++this.collected;
                  this.sendStatus();
                  this.hitIndex = index;
                  break;
               }

               // Vertical overlap accumulates over all touched objects; once it reaches the
               // player's height, hitType records the last object's id as support.
               int top = Math.max(this.playerRect[1], objRect[1]);
               int bottom = Math.min(this.playerRect[1] + this.playerRect[3], objRect[1] + objRect[3]);
               if((overlap += bottom - top) >= this.playerRect[3]) {
                  hitType = this.objects[index][4];
               }
            }
         }

         // Without support and while the screen is not active, the player drops 8 pixels a step,
         // scrolling the map first, and horizontal flags are cleared.
         if(hitType == -1 && !this.active) {
            if(this.mapOffsetY > -(this.mapBounds[1] + this.mapBounds[3]) + this.bounds.height && this.playerRect[1] >= this.bounds.height >> 1) {
               this.mapOffsetY -= 8;
               changed = true;
            } else if(this.playerRect[1] + this.playerRect[3] < this.bounds.y + this.bounds.height) {
               this.playerRect[1] += 8;
               changed = true;
            }

            if(!this.moveUp) {
               this.walkFrame = 6;
            } else if(this.moveLeft || this.moveRight) {
               this.moveUp = false;
            }

            this.moveLeft = this.moveRight = false;
         } else {
            // Landing from the no-support state returns to frame 2 and forces a repaint.
            if(this.walkFrame == 6) {
               this.walkFrame = 2;
               changed = true;
            }

            // A collect freezes movement, starts slot 44 at the sprite, plays sound 3 and clears
            // every direction flag through releaseKeys.
            if(hitType == 99) {
               this.canMove = false;
               SlotManager.add((byte)44);
               SlotManager.moveSlot((byte)44, this.spriteRect[0], this.spriteRect[1], false);
               AudioPlayer.play(3, (byte)0, 100, 1);
               this.releaseKeys();
            }
         }

         if(changed) {
            int firstFrame = this.walkFrame;
            int secondFrame = this.walkFrame;
            // Frame pairs per direction: left 2 and 3, right 0 and 1, vertical 3 and 1; the frame
            // toggles every fourth changed step.
            if(this.moveLeft) {
               firstFrame = 2;
               secondFrame = 3;
            } else if(this.moveRight) {
               firstFrame = 0;
               secondFrame = 1;
            } else if(this.moveUp || this.moveDown) {
               firstFrame = 3;
               secondFrame = 1;
            }

            ++this.animTick;
            if(this.animTick % 4 == 0) {
               if(this.walkFrame == firstFrame) {
                  this.walkFrame = secondFrame;
               } else {
                  this.walkFrame = firstFrame;
               }

               this.animTick = 0;
            }

            // Depth is how far the map has scrolled up; at depth 0 the colour is 221, 238, 255,
            // matching the 14544639 set in onEnter, and with scale 10 a depth of 100 gives 211,
            // 228, 245.
            int depth = -this.mapBounds[1] - this.mapOffsetY;
            int color = (221 - depth / this.redScale << 8 | 238 - depth / this.greenScale) << 8 | 255 - depth / this.blueScale;
            this.tint.setColor(color);
            // Any change repaints the whole screen, since both the map and the tint may have
            // moved.
            return new Rect(0, 0, this.bounds.width, this.bounds.height);
         }

         return null;
      }
   }

   public final void releaseKeys() {
      this.moveDown = false;
      this.moveUp = false;
      this.moveRight = false;
      this.moveLeft = false;
   }

   private void sendStatus() {
      byte[] text = ByteArrays.toDecimalBytes(this.collected, 0);
      text = ByteArrays.concatBytes(text, ByteArrays.charToBytes('/'));
      text = ByteArrays.concatBytes(text, ByteArrays.toDecimalBytes(this.collectibleCount, 0));
      // Written only when rowsA holds a single row.
      if(this.rowsA != null && this.rowsA.length <= 1) {
         this.rowsA[0].setText(text);
      }
   }

   public final void paint(Graphics graphics) {
      for(int index = 0; index < this.objCount; ++index) {
         // View rectangle in map coordinates; only objects overlapping it that are neither removed
         // nor invisible blocks are drawn.
         int[] view = new int[]{-this.mapOffsetX, -this.mapOffsetY + this.bounds.y, this.bounds.width, this.bounds.height};
         if(intersect(this.objects[index], view) != null && this.objects[index][4] != -1 && this.objects[index][4] != -10) {
            Cleanup.drawImage(graphics, this.objects[index][4], this.objects[index][0] + this.mapOffsetX, this.objects[index][1] + this.mapOffsetY);
         }
      }

      // spriteRect is updated only here, so computeBounds works with the size of the frame last
      // painted.
      this.spriteRect[2] = Cleanup.getFrameWidth(100, this.walkFrame);
      this.spriteRect[0] = this.playerRect[0] - (this.spriteRect[2] - this.playerRect[2] >> 1);
      this.spriteRect[3] = Cleanup.getFrameHeight(100, this.walkFrame);
      this.spriteRect[1] = this.playerRect[1];
      if(!SlotManager.containsId(45)) {
         graphics.setColor(0);

         // Two adjacent one-pixel lines give a two-pixel line from the map's top-left corner to
         // the sprite centre, hidden once slot 45 is active.
         for(int offset = 0; offset < 2; ++offset) {
            graphics.drawLine(this.mapBounds[0] + this.mapOffsetX + offset, this.mapBounds[1] + this.mapOffsetY, this.spriteRect[0] + this.spriteRect[2] / 2 + offset, this.spriteRect[1] + this.spriteRect[3] / 2);
         }
      }

      // The player is hidden while the collect animation plays.
      if(this.canMove) {
         Cleanup.drawImage(graphics, this.walkFrames[this.walkFrame], this.spriteRect[0], this.spriteRect[1]);
      }

   }

   /**
    * Returns the overlap or null; touching edges give zero width and no hit, for example 0,0,10,10
    * and 5,5,10,10 give 5,5,5,5 while 0,0,10,10 and 10,0,5,5 give null.
    */
   public static int[] intersect(int[] first, int[] second) {
      int left = Math.max(first[0], second[0]);
      int top = Math.max(first[1], second[1]);
      int width = Math.min(first[0] + first[2], second[0] + second[2]) - left;
      int height = Math.min(first[1] + first[3], second[1] + second[3]) - top;
      return width > 0 && height > 0?new int[]{left, top, width, height}:null;
   }

   /**
    * Undoes onBeginPlay and releases the sound preloaded in onEnter.
    */
   public final void onReset() {
      this.removeFromList(0);
      this.removeFromList(2);
      this.removeFromList(16);
      this.removeFromList(3);
      this.removeFromList(5);
      this.removeFromList(4);
      AudioPlayer.unload(3);
   }
}
