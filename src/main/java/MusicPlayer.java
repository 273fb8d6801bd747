import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private static Player player;
    static int currentTrack = -1;
    static int currentLoops = -1;
    private static int playbackLimit = 60;

    /**
     * A track starts only when sound is on, the id is not -1 and playbackLimit is nonzero. The
     * same track restarts only when its player is missing or closed by stopTrack, or in states 4,
     * 29 or 9 or in battle phase 8; otherwise a repeat request is ignored. The previous player is
     * closed first.
     */
    public static void playTrack(int trackId, int loops) {
        if (BattleScene.musicOn && trackId != -1 && (trackId != currentTrack || player == null || player.getState() == Player.CLOSED || GameScreen.state == 4 || GameScreen.state == 29 || GameScreen.state == 9 || BattleScene.uiState == 8) && playbackLimit != 0) {
            if (currentTrack != -1) {
                try {
                    player.close();
                } catch (Exception e) {
                }
            }

            currentTrack = trackId;
            currentLoops = loops;
            InputStream stream = "".getClass().getResourceAsStream("/mid/" + trackId + ".mid");

            try {
                player = Manager.createPlayer(stream, "audio/midi");
                player.realize();
                player.prefetch();
                // loops goes straight to setLoopCount, where -1 loops indefinitely and 0 is
                // rejected by MMAPI.
                player.setLoopCount(loops);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                player.start();
            } catch (Exception e) {
            }


        } else {
            if (trackId == -1) {
                System.out.println("eeee");
            }

            if (trackId == currentTrack && GameScreen.state != 4 && GameScreen.state != 29 && GameScreen.state != 9 && BattleScene.uiState != 8) {

                System.out.println("bbbbbbbbbbb");
            }

            if (playbackLimit == 0) {
                System.out.println("cccccccccccc");
            }

            System.out.println("11111111111111==" + GameScreen.state);
        }

    }

    /**
     * Closing releases the player, but currentTrack keeps its value, so playTrack or resumeTrack
     * can start that track again.
     */
    public static void stopTrack() {
        if (currentTrack == -1) {
        } else {
            try {
                player.close();
            } catch (Exception e) {
            }

        }
    }

    public static void resumeTrack() {
        if (currentTrack == -1) {
        } else {
            try {
                playTrack(currentTrack, currentLoops);
            } catch (Exception e) {
            }

        }
    }
}
