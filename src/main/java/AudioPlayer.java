/*
 * Plays sounds fetched as byte chunks through the MIDP media API, with one active Player at a time
 * and an optional cache of up to 20 prefetched players. Callers go through play, which fetches the
 * chunk and hands it to request. request picks by operation code whether to ignore, queue, restart
 * or fade; it stops the current player where needed but only records the new data as pending. The
 * player is built later, in update, which promotes queued sounds, moves fades one step per call
 * and calls startPlayer. pause and resume nest through a depth counter, and update does nothing
 * while that counter is above zero.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Audio playback controller. Handles sound loading, playing, stopping and crossfading. Modes: 0 off, 1 without fading, 2 with fading.
public final class AudioPlayer {
    public static int mode;
    public static Player player;
    /**
     * Indexed by the soundType byte and passed as is to Manager.createPlayer; startPlayer sets a
     * volume level only for types 0, 1 and 3.
     */
    private static final String[] MIME_TYPES = {"audio/wav", "audio/midi", null, "audio/amr", null};
    /**
     * Last observed player state, or -10 when there is no player; written by update, stopPlayer
     * and pause.
     */
    private static int state;
    /**
     * Id of the sound pending or playing, -1 before any request; request compares against it to
     * drop duplicates, and startPlayer uses it to find a cached player.
     */
    public static int currentId;
    /**
     * Chunk waiting for startPlayer; while it is non-null, a start is due on a later update.
     */
    private static byte[] pendingData;
    private static byte pendingType;
    private static int loopCount;
    /**
     * Sound held behind a playing one (operation 102); update promotes it once the player is no
     * longer started.
     */
    private static byte[] queuedData;
    private static byte queuedType;
    private static int queuedLoop;
    private static int queuedId;
    private static VolumeControl volumeControl;
    public static int maxVolume;
    /**
     * Current fade volume, moved by fadeStep (-10 going out, +10 coming in) on each update while
     * fading is true.
     */
    private static int fadeLevel;
    private static int fadeStep;
    private static boolean fading;
    /**
     * Cache filled from index 0; playerIds holds the sound id at the same index.
     */
    private static Player[] players;
    private static int[] playerIds;
    /**
     * True while startPlayer is building a player; stopPlayer and pause leave the player alone
     * then. If startPlayer throws, it stays true until the caller clears it.
     */
    private static boolean loading;
    /**
     * Nesting count of pause calls; request and stopPlayer reset it to 0, and resume lowers it.
     */
    public static int pauseDepth;

    static {
        mode = 2;
        currentId = -1;
        maxVolume = 100;
        pauseDepth = 0;
    }

    // Creates and prefetches a cached player for the sound, if caching is enabled
    public static void preload(int soundId, byte soundType) {
        if (Config.cachePlayers) {
            byte[] data = Cleanup.getChunk((byte) 1, soundId);
            int slot = 0;
            if (players != null) {
                // The scan stops at the first empty slot, which becomes the target, or at a slot
                // already holding this id.
                for (slot = 0; slot < 20 && players[slot] != null; slot++) {
                    if (playerIds[slot] == soundId) {
                        // Already cached and not closed
                        if (players[slot].getState() != Player.CLOSED) {
                            return;
                        }
                        // A closed entry for the same id is replaced in its own slot.
                        break;
                    }
                }
            } else {
                players = new Player[20];
                playerIds = new int[20];
            }
            // slot reaches 20 only when all slots hold other ids; the sound is then not cached.
            if (slot != 20) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                try {
                    players[slot] = Manager.createPlayer(stream, MIME_TYPES[soundType]);
                    players[slot].realize();
                    players[slot].prefetch();
                } catch (Exception e) {
                    // On failure the slot is emptied and its id is not recorded.
                    players[slot] = null;
                    return;
                }
                playerIds[slot] = soundId;
            }
        }
    }

    /**
     * Removes cache entries with this id after stopping the current player, shifting later entries
     * down one place and marking the freed last slot with id -1.
     */
    public static void unload(int soundId) {
        if (Config.cachePlayers) {
            int i = 0;
            if (players == null) {
                return;
            }
            for (i = 0; i < 20; i++) {
                if (playerIds[i] == soundId) {
                    try {
                        player.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // The current player is only deallocated: once out of the cache, stopPlayer
                        // or startPlayer closes it. Any other is closed now.
                        if (players[i] == player) {
                            players[i].deallocate();
                        } else {
                            players[i].close();
                        }
                        for (int j = i; j < 19; j++) {
                            players[j] = players[j + 1];
                        }
                        players[19] = null;
                        for (int j = i; j < 19; j++) {
                            playerIds[j] = playerIds[j + 1];
                        }
                        playerIds[19] = -1;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Turns an operation code into state changes. 100 stops now and starts the new sound; 101
     * starts only if nothing plays; 102 plays after the current sound; 103 fades the current one
     * out, then the new one in; 104 stops now and fades in from silence. 105 passes the checks and
     * is recorded as pending without calling stopPlayer. For the sound already playing, 101, 102
     * and 105 are dropped.
     */
    private static void request(byte[] audioData, int soundId, byte soundType, int operation, int loop) {
        if (0 == mode || audioData == null || soundId < 0 || operation < 100 || operation > 105) {
            return;
        }

        boolean isPlaying = player != null && player.getState() == Player.STARTED;

        if (currentId == soundId) {
            if (isPlaying && (operation == 101 || operation == 105 || operation == 102)) {
                return;
            }

            System.out.println("!!" + ElementRegistry.hidden + " <> " + isPlaying);

            // A same-id sound that is not running while hidden is stopped, so the new request
            // replaces it.
            if (!isPlaying && ElementRegistry.hidden) {
                stopPlayer();
            }
        }

        if (101 == operation && isPlaying) {
            return;
        }

        if (102 == operation) {
            if (isPlaying) {
                queuedData = audioData;
                queuedType = soundType;
                queuedLoop = loop;
                queuedId = soundId;
            } else {
                pendingData = audioData;
                pendingType = soundType;
                loopCount = loop;
                currentId = soundId;
            }
        } else {
            // Without fading (mode 1), both fade operations fall back to an immediate restart.
            if (1 == mode && (103 == operation || 104 == operation)) {
                operation = 100;
            }

            // Fading out needs something playing; otherwise the request becomes a fade-in from
            // silence.
            if (103 == operation) {
                if (isPlaying) {
                    fading = true;
                    fadeLevel = maxVolume;
                } else {
                    operation = 104;
                }
            }

            // fadeLevel 0 makes the next update start the pending sound and ramp its volume up.
            if (104 == operation) {
                stopPlayer();
                fading = true;
                fadeLevel = 0;
            }

            if (100 == operation) {
                stopPlayer();
            }

            // stopPlayer above clears pendingData, so the new data must be set after it;
            // pauseDepth is reset so that update is not blocked.
            pendingData = audioData;
            pendingType = soundType;
            loopCount = loop;
            currentId = soundId;
            pauseDepth = 0;
        }
    }

    public static void playDefault() {
        // Sound 0 as type 1 with loop count -1, which MMAPI treats as looping without end.
        play(0, (byte) 1, 105, -1);
    }

    public static void play(int soundId, byte soundType, int operation, int loop) {
        // Type 0, the audio/wav entry, is skipped when Config.noWavSounds is set.
        if (!Config.noWavSounds || soundType != 0) {
            if (mode != 0) {
                request(Cleanup.getChunk((byte) 1, soundId), soundId, soundType, operation, loop);
            }
        }
    }

    public static synchronized void stopPlayer() {
        pauseDepth = 0;
        // While loading is set, both the player and the pending data are left untouched, so a
        // start in progress is not torn down.
        if (!loading) {
            pendingData = null;
        }
        if (!loading && player != null) {
            try {
                player.stop();
                state = Player.PREFETCHED;
                // Cached players are rewound rather than deallocated, so startPlayer can restart
                // them without another prefetch.
                if (Config.cachePlayers) {
                    player.setMediaTime(0L);
                } else {
                    player.deallocate();
                }
            } catch (Exception e) {
            }

            if (Config.cachePlayers && players != null) {
                int i;
                for (i = 0; i < 20; i++) {
                    if (players[i] == player) {
                        break;
                    }
                }
                // Cached players are kept open
                if (i == 20) {
                    player.close();
                }
            } else {
                player.close();
            }

            player = null;
            volumeControl = null;
            fading = false;
        }
    }

    /**
     * Advances playback by one step. With maxVolume 100, a 103 fade runs 90, 80 … 0 over 10 calls;
     * the 11th call starts the new sound at 10, and the 20th reaches 100 and ends the fade. If
     * maxVolume is not a multiple of 10, the level is clamped at both ends: with 95 it goes 5 to 0
     * on the way down, and 90 to 95 on the way up.
     */
    public static void update() {
        if (pauseDepth > 0) {
            return;
        }

        if (player != null) {
            state = player.getState();
        } else {
            state = -10;
        }

        // A queued sound starts only when the player is not running and no other request is
        // waiting; it goes through request with its own id as a restart.
        if (state != Player.STARTED && queuedData != null && pendingData == null) {
            request(queuedData, queuedId, queuedType, 100, queuedLoop);
            queuedData = null;
        }

        // While fading, the plain pending start further down is skipped; the new sound starts only
        // when the level hits 0.
        if (fading) {
            if (fadeLevel == maxVolume) {
                fadeStep = -10;
            }

            if (fadeLevel == 0) {
                fadeStep = 10;

                try {
                    startPlayer();
                } catch (Exception e) {
                    System.out.println("Play Exception");
                    fading = false;
                    loading = false;
                    return;
                } finally {
                    // Cleared even on failure, so the same data is not retried.
                    pendingData = null;
                }
            }

            if ((fadeLevel += fadeStep) < 0) {
                fadeLevel = 0;
            }

            if (fadeLevel >= maxVolume) {
                fadeLevel = maxVolume;
                fading = false;
            }

            // startPlayer leaves no volume control when it drops the request at volume 0.
            if (volumeControl != null) {
                volumeControl.setLevel(fadeLevel);
            }
            return;
        }

        if (pendingData != null) {
            try {
                startPlayer();
            } catch (Exception e) {
                System.out.println("Play Exception");
                loading = false;
            }
            pendingData = null;
        }
    }

    /**
     * Builds or reuses a player for pendingData and currentId, and starts it unless
     * ElementRegistry.hidden is set. A cached player for currentId is reused and the stream goes
     * unused; a newly created player is not added to the cache. Media failures propagate with
     * loading still true.
     */
    private static synchronized void startPlayer() throws Exception {
        if (mode == 0 || maxVolume <= 0) {
            return;
        }

        loading = true;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(pendingData);
        byte formatCode = pendingType;
        pendingData = null;

        System.out.println("PLAY REQUEST");

        if (player != null) {
            System.out.println("NULL");
            int i = 0;
            while (Config.cachePlayers && players != null && i < 20 && players[i] != player) {
                i++;
            }
            // A cached player is stopped and rewound for reuse, as in stopPlayer; others are closed.
            if (Config.cachePlayers && players != null && i < 20) {
                player.stop();
                player.setMediaTime(0L);
            } else {
                player.close();
            }
            player = null;
        }

        if (Config.cachePlayers) {
            if (players != null) {
                int i;
                for (i = 0; i < 20; i++) {
                    if (players[i] != null && playerIds[i] == currentId) {
                        break;
                    }
                }

                if (i < 20) {
                    player = players[i];
                } else {
                    player = Manager.createPlayer(inputStream, MIME_TYPES[formatCode]);
                    player.realize();
                    player.prefetch();
                }
            } else {
                player = Manager.createPlayer(inputStream, MIME_TYPES[formatCode]);
                player.realize();
                player.prefetch();
            }
        } else {
            player = Manager.createPlayer(inputStream, MIME_TYPES[formatCode]);
            player.realize();
            player.prefetch();
        }

        // Volume is set only for types 0, 1 and 3.
        if (formatCode == 3 || formatCode == 0 || formatCode == 1) {
            VolumeControl vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
            vc.setLevel(maxVolume);
        }

        // loopCount 0 keeps the player's default of a single play.
        if (loopCount != 0) {
            player.setLoopCount(loopCount);
        }

        // Only fading mode keeps the control, so update can step its level.
        if (2 == mode) {
            volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
            volumeControl.setLevel(maxVolume);
        }

        // When hidden, the player stays prefetched; resume can start it later if it loops.
        if (!ElementRegistry.hidden) {
            player.start();
        }

        loading = false;
    }

    /**
     * Only the first call of a nesting stops the player. The depth is counted even when nothing
     * plays, so each pause needs a matching resume before update runs again.
     */
    public static synchronized void pause() {
        if (pauseDepth++ > 0) {
            return;
        }

        if (player == null || player.getState() != Player.STARTED || loading) {
            return;
        }

        try {
            player.stop();
            state = Player.PREFETCHED;
        } catch (Exception e) {
        }
    }

    public static void resume() {
        // A request or stopPlayer may have cleared the depth already; it does not go below 0.
        if (pauseDepth <= 0 || --pauseDepth != 0) {
            return;
        }

        // Only looping sounds, with a loop count other than 0 or 1, are restarted; one-shot sounds
        // stay stopped.
        if (player == null || player.getState() == Player.STARTED || loopCount == 0 || loopCount == 1 || maxVolume <= 0) {
            return;
        }

        try {
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Drops all references without stopping or closing any player.
     */
    public static void reset() {
        player = null;
        pendingData = null;
        queuedData = null;
        volumeControl = null;
        players = null;
        playerIds = null;
    }
}
