/**
 * Holds the program's shared state as public static fields that any class can read or overwrite,
 * with no access control or synchronization, so every writer must keep related fields consistent.
 * Fields take their declared defaults when the class first loads, and several indices and ids
 * start at -1 rather than 0. sheetFlags is sized from sheetA during class initialization, so it
 * depends on sheetA being declared above it and holds one flag per sheetA entry.
 */
public final class Config {

  public  static  byte  lastKey = (byte)-1;
  public  static  boolean dirty = false;
  public  static  short savedX;
  public  static  short savedY;
  public  static  byte lastDir = (byte)-1;
  public  static  boolean locked;
  public  static  int lockCount;
  public  static  int pendingId = -1;
  public  static  int curX;
  public  static  int curY;
  public  static  int curW;
  public  static  int curH;
  public  static  byte flashPhase;
  public  static  boolean hasBonus;
  public  static  short bonusX;
  public  static  short bonusY;
  public  static  boolean isBoss;
  public  static  short bossHp;
  public  static  boolean paused = false;
  public  static  int score;
  public  static  int hiscore;
  public  static  boolean wonLevel;
  public  static  int levelIndex = -1;
  public  static  int nextLevel = -1;
  public  static  boolean soundOn = false;
  public  static  int lives;
  public  static  int coins;
  public  static  int keys;
  public  static  int bombs;
  public  static  int shots;
  public  static  int ammo;
  public  static   int stage;
  public  static  int round;
  public  static  int timeLeft;
  public  static  int bonusTime;
  public  static  int[] sheetA = new int[]{0x148, 0x149, 0x14a, 0x14b, 0x14c, 0x14d, 0x14e, 0x14f, 0x150, 0x151};
  public  static  int[] sheetB = new int[]{0x13c, 0x13d, 0x13e, 0x13f, 0x140, 0x141, 0x142, 0x143, 0x144, 0x145};
  public  static  boolean[] sheetFlags = new boolean[sheetA.length];
  public  static  int cursorRow = -1;
  public  static  boolean vibrateOn = true;
  public  static  boolean helpShown = false;
  // Per-device flags set by the ElementRegistry constructor from microedition.platform.
  public  static  boolean nokiaCompat = true;
  public  static  boolean touchInput = false;
}
