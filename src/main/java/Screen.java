/**
 * Base for full-area screens: a Sprite that routes posted events through handleEvent, where event 28
 * asks the subclass's computeBounds for a dirty region and repaints it, 41 stops the screen, and
 * any other event goes to onCommand. start arms a one-shot timer, paused until resumed, that posts
 * 41 after hintDuration milliseconds. stop and deactivate cancel that timer and post 41 when
 * EventDispatcher does not already flag it, and deactivate always posts 38. dispose drops the text
 * rows and the 28 and 39 listeners before onReset runs. Energy never goes below zero and, when bit
 * 2 of flags is set, is written one digit per ScrollText into rowsB.
 */
public abstract class Screen extends Sprite {

   public int roundIndex;
   public int roundCount;
   public int energy;
   public boolean active;
   private int timerId = -1;
   public int hintDuration = -1;
   public int flags = 0;
   public int panelColor;
   public ScrollText[] rowsA;
   public ScrollText[] rowsB;


   private Screen(Rect bounds) {
      super(bounds);
      // A screen outlives the layer it joins: Config3.stopGame tears it down through dispose.
      this.ownsItem = false;
   }

   public Screen() {
      this(new Rect(0, 0, 240, ElementRegistry.getScreenHeight() - 18));
   }

   public final void handleEvent(int event, int arg) {
      if(event == 28) {
         Rect region;
         if((region = this.computeBounds()) != null) {
            this.repaintRegion(region);
         }

      } else if(event == 41) {
         stop();
      } else {
         this.onCommand(event, arg);
      }
   }

   public abstract void onEnter();

   public void releaseKeys() {
   }

   public abstract void onBeginPlay(int level);

   public void start() {
      if(!active) {
         active = true;
         if(hintDuration != -1) {
            addToList(41);
            timerId = Timer.schedule(hintDuration, 41, false);
            Timer.resume(timerId);
         }

      }
   }

   public void stop() {
      active = false;
      removeFromList(41);
      if(timerId != -1) {
         Timer.cancel(timerId);
         timerId = -1;
      }

      if(!EventDispatcher.isBitSet(41)) {
         EventDispatcher.postEvent(41);
      }

   }

   public void deactivate() {
      if(active) {
         active = false;
         removeFromList(41);
         if(timerId != -1) {
            Timer.cancel(timerId);
            timerId = -1;
         }

         if(!EventDispatcher.isBitSet(41)) {
            EventDispatcher.postEvent(41);
         }
      }

      EventDispatcher.postEvent(38);
   }

   protected abstract Rect computeBounds();

   protected abstract void onCommand(int event, int arg);

   public final void dispose() {
      this.rowsA = null;
      this.rowsB = null;
      this.removeFromList(28);
      this.removeFromList(39);
      this.onReset();
   }

   public abstract void onReset();

   public final void addEnergy(int amount) {
      this.energy += amount;
      if(this.energy < 0) {
         this.energy = 0;
      }

      int total = this.energy;
      if((this.flags & 2) != 0) {
         if(Config3.gameMode == 6) {
            int sum = 0;

            for(int index = 0; index < Config3.currentLevel.roundIndex; ++index) {
               sum += Config3.levelScores[index];
            }

            this.sendRowsB(sum + total);
         } else {
            this.sendRowsB(total);
         }
      }

   }

   public final void sendRowsA(int value) {
      if(this.rowsA != null && this.rowsA.length >= 2) {
         sendRows(this.rowsA, value);
      }

   }

   public final void sendRowsB(int value) {
      if(this.rowsB != null && this.rowsB.length >= 2) {
         sendRows(this.rowsB, value);
      }

   }

   private static void sendRows(ScrollText[] rows, int value) {
      int count = rows.length;
      byte[] digits = ByteArrays.toDecimalBytes(value, count);

      for(int index = 0; index < count; ++index) {
         rows[index].setText(new byte[]{digits[index]});
      }

   }

   public final void sendBytes(byte[] text) {
      if(this.rowsB != null && this.rowsB.length <= 1) {
         this.rowsB[0].setText(text);
      }

   }
}
