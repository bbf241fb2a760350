/**
 * Runs up to 20 countdown slots from tick(), which measures the milliseconds since the previous
 * tick and posts each due slot's event and argument through EventDispatcher. An id packs the slot
 * index in its low 16 bits and a random 15-bit generation above them, so findSlot ignores ids
 * whose slot has since been reused. A new timer starts paused and counts nothing until resumed or
 * unpaused. A positive pendingMillis subtracts that many milliseconds from the next step, and a
 * negative one makes the step zero, as on the first tick. A repeating slot advances at most one
 * period per tick; a one-shot frees itself by setting its elapsed count to -1.
 */
public final class Timer {

   public static  long pendingMillis = -1L;
   // Slot columns: elapsed, due time, event, argument, initial delay, repeat period, generation.
   private static  int[][] timers = new int[20][7];
   private static  boolean[] paused = new boolean[20];
   private static  int timerCount = 0;
   private static  long lastTime = 0L;
   private static  long now = 0L;
   private static  int delta = 0;
   private static  int step;

   public static void tick() {
      lastTime = now;
      now = System.currentTimeMillis();
      if(pendingMillis > 0L) {
         lastTime += pendingMillis;
      } else if(pendingMillis < 0L) {
         lastTime = now;
      }

      pendingMillis = 0L;
      delta = (int)(now - lastTime < 0L?lastTime - now:now - lastTime);

      for(int slot = 0; slot < timerCount; ++slot) {
         if(0 != timers[slot][5] && delta > timers[slot][5]) {
            step = timers[slot][5];
         } else {
            step = delta;
         }

         if(timers[slot][0] >= 0 && !paused[slot]) {
            timers[slot][0] += step;
            if(timers[slot][0] >= timers[slot][1]) {
               if(0 != timers[slot][5]) {
                  timers[slot][1] += timers[slot][5];
               } else {
                  timers[slot][0] = -1;
               }

               EventDispatcher.postEventWithArg(timers[slot][2], timers[slot][3]);
            }
         }
      }

   }

   public static void resetAll() {
      for(int slot = 0; slot < 20; ++slot) {
         timers[slot][0] = -1;
         paused[slot] = true;
      }

   }

   public static int schedule(int delay, int event, boolean repeat) {
      return scheduleFull(delay, event, 0, repeat);
   }

   public static int scheduleFull(int delay, int event, int arg, boolean repeat) {
      int slot = 0;
      int index = 0;

      while(index < timerCount) {
         if(timers[index][0] < 0) {
            slot = index;
            break;
         }

         ++index;
      }

      if(index == timerCount) {
         slot = timerCount < 20 ? timerCount++ : -1;
      }

      if(repeat) {
         initSlot(slot, delay, event, arg, delay);
      } else {
         initSlot(slot, delay, event, arg, 0);
      }

      return slot < 0 ? -1 : slot & 0xffff | timers[slot][6] << 16;
   }

   private static int findSlot(int id) {
      if(id < 0) {
         return -1;
      } else {
         int generation = id >> 16;
         int slot = id & 0xffff;
         return generation != timers[slot][6]?-1:slot;
      }
   }

   private static void initSlot(int slot, int delay, int event, int arg, int period) {
      if(slot >= 0) {
         timers[slot][0] = 0;
         timers[slot][1] = delay;
         timers[slot][2] = event;
         timers[slot][3] = arg;
         timers[slot][4] = delay;
         timers[slot][5] = period;
         timers[slot][6] = 32767 & RandomUtil.nextInt();
         paused[slot] = true;
      }
   }

   public static void cancel(int id) {
      int slot;
      if((slot = findSlot(id)) >= 0) {
         timers[slot][0] = -1;
         timers[slot][6] = 0;
         paused[slot] = true;
      }
   }

   public static void cancelAll() {
      for(int slot = 0; slot < timerCount; ++slot) {
         timers[slot][0] = -1;
         timers[slot][6] = 0;
         paused[slot] = true;
      }

   }

   public static void resume(int id) {
      int count = timerCount;
      if(id == -1000) {
         for(int slot = 0; slot < count; ++slot) {
            paused[slot] = false;
         }

      } else {
         int slot = findSlot(id);
         if(slot >= 0) {
            paused[slot] = false;
         }

      }
   }

   public static void pause(int id) {
      int count = timerCount;
      if(id == -1000) {
         for(int slot = 0; slot < count; ++slot) {
            paused[slot] = true;
         }

      } else {
         int slot = findSlot(id);
         if(slot >= 0) {
            paused[slot] = true;
         }

      }
   }

   public static void pauseExceptAnimation() {
      for(int slot = 0; slot < timerCount; ++slot) {
         int event = timers[slot][2];
         if(event != 12) {
            paused[slot] = true;
         }
      }

   }

   public static void unpause(int id) {
      int count = timerCount;
      if(id == -1000) {
         for(int slot = 0; slot < count; ++slot) {
            paused[slot] = false;
         }

      } else {
         int slot = findSlot(id);
         if(slot >= 0) {
            paused[slot] = false;
         }

      }
   }

   public static int pausedMask() {
      int mask = 0;

      for(int slot = 0; slot < timerCount; ++slot) {
         if(paused[slot]) {
            mask |= 1 << slot;
         }
      }

      return mask;
   }

   public static void setPausedMask(int mask) {
      for(int slot = 0; slot < timerCount; ++slot) {
         if((mask & 1 << slot) == 0) {
            paused[slot] = false;
         }
      }

   }

   public static void setArg(int id, int arg) {
      if(id >= 0) {
         int slot;
         if((slot = findSlot(id)) >= 0) {
            timers[slot][2] = 26;
            timers[slot][3] = arg;
         }
      }
   }
}
