/**
 * Holds the program's shared state as public static fields that any class can read or overwrite,
 * with no access control or synchronization, so every writer must keep related fields consistent.
 * Fields take their declared defaults when the class first loads, and several indices and ids
 * start at -1 rather than 0. skipped is sized from rowLabels during class initialization, so it
 * depends on rowLabels being declared above it and holds one flag per rowLabels entry.
 */
public final class Config {

  public  static  byte  dialogLayer = -1;
  public  static  boolean dialogClosed = false;
  public  static  short dialogOwner;
  public  static  short dialogNextState;
  public  static  byte levelMenuMode = -1;
  public  static  boolean dialogTimed;
  public  static  int dialogMode;
  public  static  int dialogTimer = -1;
  public  static  int dialogId;
  public  static  int dialogKey;
  public  static  int dialogLeftKey;
  public  static  int dialogRightKey;
  public  static  byte dialogStyle;
  public  static  boolean closeAll;
  public  static  short pauseReturnState;
  public  static  short resizeReturnState;
  public  static  boolean stageMenuOpen;
  public  static  short optionsReturnState;
  public  static  boolean menuRequested = false;
  public  static  int cursor;
  public  static  int topRow;
  public  static  boolean softKeysWereEnabled;
  public  static  int gaugeTimer = -1;
  public  static  int timerId = -1;
  public  static  boolean soundOn = false;
  // Read by AudioPlayer: keep up to 20 prefetched players, and drop every WAV (type 0) request.
  public  static  boolean cachePlayers = false;
  public  static  boolean noWavSounds = false;
  public  static  int gaugeShown;
  public  static  int gaugeTarget;
  public  static  int menuKind;
  public  static  int pauseOption;
  public  static  int boardBase;
  public  static  int boardStride;
  public  static   int barTailWidth;
  public  static  int markerStartX;
  public  static  int markerStartY;
  public  static  int bonusTime;
  public  static  int[] rowLabels = new int[]{0x148, 0x149, 0x14a, 0x14b, 0x14c, 0x14d, 0x14e, 0x14f, 0x150, 0x151};
  public  static  int[] rowTitles = new int[]{0x13c, 0x13d, 0x13e, 0x13f, 0x140, 0x141, 0x142, 0x143, 0x144, 0x145};
  public  static  boolean[] skipped = new boolean[rowLabels.length];
  public  static  int pendingAnimation = -1;
  public  static  boolean active = true;
  public  static  boolean helpShown = false;
  // Per-device flags set by the ElementRegistry constructor from microedition.platform.
  public  static  boolean nokiaCompat = true;
  public  static  boolean touchInput = false;
}
