/*
 * Plays sounds through MMAPI. loadSound builds one SoundChannel per entry of a sound resource, and
 * createPlayer turns an entry's bytes and format code into a Player. play starts a sound only when
 * no channel is active; otherwise it fades the active channels out and queues the request. update
 * is meant to be called once per frame: it advances fades, recounts active channels, and replays
 * the queued request when its countdown runs out. loadSound must run before play, stop or update,
 * and releaseChannels frees every player.
 */
package sound.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.SoundSystem;
import unnamed.SoundChannel;
import unnamed.ImageHandles;
import unnamed.MathUtil;

public class Sound implements SoundSystem {

    private int soundId;
    private SoundChannel[] channels;
    private SoundChannel lastChannel;
    private int activeCount, volume, queueCountdown, queuedIndex;
    private boolean muted;

    public Sound() {
        // -1 marks no queued sound, no countdown and no loaded sound resource.
        volume = 100;
        queueCountdown = -1;
        queuedIndex = -1;
        soundId = -1;
    }
    private static String[] mimeTypes;

    static {
        // The format field of a sound entry indexes this table; slots 5 to 8 have no MIME type.
        mimeTypes = new String[13];
        mimeTypes[0] = "audio/midi";
        mimeTypes[1] = "audio/x-mid";
        mimeTypes[2] = "audio/sp-midi";
        mimeTypes[4] = "audio/amr";
        mimeTypes[3] = "audio/x-wav";
        mimeTypes[9] = "audio/mpeg";
        mimeTypes[10] = "audio/x-caf";
        mimeTypes[11] = "audio/x-vag";
        mimeTypes[12] = "audio/ogg";
    }

    public final void loadSound(int id) {
        soundId = id;
        int total = ImageHandles.getSize(soundId);
        channels = new SoundChannel[total];
        for (int i = 0; i < total; i++) {
            channels[i] = new SoundChannel();
            channels[i].attach(this, soundId, i);
        }
    }

    public final void releaseChannels() {
        if (channels != null) {
            int length = channels.length;
            for (int i = 0; i < length; i++) {
                SoundChannel channel = channels[i];
                if (channel.player != null) {
                    try {
                        channel.player.stop();
                    } catch (Exception e) {
                    }
                    // Polls every 50 ms until the player leaves STARTED, so deallocate and close
                    // act on a stopped player.
                    while (channel.player.getState() == Player.STARTED) {
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        channel.player.deallocate();
                    } catch (Exception e) {
                    }
                    // A shared listener is not removed per channel.
                    if (!channel.sharedListener) {
                        try {
                            channel.player.removePlayerListener(channel);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        channel.player.close();
                    } catch (Exception e) {
                    }
                    channel.player = null;
                }
                channel.gain = 0;
                channel.startIndex = -1;
                channel.fadeStep = 0;
                channel.fadeLevel = 0;
                channel.active = false;
                channel.stopRequested = false;
                channels[i] = null;
            }
            channels = null;
        }
    }

    public final Player createPlayer(int index) {
        Player player = null;
        int format = ImageHandles.getField(soundId, index, 3);
        int resource = ImageHandles.getField(soundId, index, 0);
        ByteArrayInputStream stream = new ByteArrayInputStream(ImageHandles.getBytes(resource));
        try {
            // Field 3 selects the MIME type and field 0 the resource whose bytes are played.
            player = Manager.createPlayer(stream, mimeTypes[format]);
        } catch (Exception e) {
        }
        realizePlayer(player);
        try {
            player.prefetch();
        } catch (Exception e) {
        }
        if (player != null) {
            // A loop count of 1 plays the sound once.
            player.setLoopCount(1);
        }
        return player;
    }

    private static boolean realizePlayer(Player player) {
        boolean realized = false;
        try {
            player.realize();
            realized = true;
        } catch (Exception e) {
            // A failed realize triggers garbage collection, which may free memory for later
            // players.
            System.gc();
        }
        return realized;
    }

    public final void play(int index) {
        if (muted) {
            return;
        }
        SoundChannel channel = channels[index];
        // activeCount comes from the last update call. While any channel is active, a request for
        // an active channel does nothing, and any other request fades out what is playing and
        // queues itself.
        if (activeCount > 0) {
            if (!channel.active) {
                stop();
                // On the next update the countdown reaches 0 and play is retried. If fades are
                // still running, the retry queues itself again, so the sound starts only once
                // every channel is silent.
                queueCountdown = 1;
                queuedIndex = index;
                return;
            }
        } else {
            channel.setVolume(volume);
            channel.play();
        }
    }

    private void clearQueue() {
        queuedIndex = -1;
        queueCountdown = -1;
    }

    public final void stop() {
        if (channels != null) {
            int length = channels.length;
            for (int i = 0; i < length; i++) {
                SoundChannel channel = channels[i];
                if (channel.active) {
                    channel.stopRequested = false;
                    // A negative fadeStep means a fade-out is already running, so it is not
                    // restarted.
                    if (channel.fadeStep >= 0) {
                        int steps = ImageHandles.getField(channel.soundId, channel.index, 2);
                        if (steps > 0) {
                            // Field 2 gives the fade length in updates. For example, 8 steps gives
                            // a step of -128, and the level falls from 1024 to 0 in 8 updates, at
                            // which point update stops the channel.
                            channel.fadeStep = -(1024 / steps);
                        } else {
                            // With no fade length, the channel stops at once.
                            channel.stop();
                        }
                    }
                }
            }
        }
        clearQueue();
    }

    public final void setMute(boolean mute) {
        // Stopping happens only when muting turns on; while muted, play returns early.
        if (mute && !muted) {
            stop();
        }
        muted = mute;
    }

    public final void stopChannels() {
        if (channels != null) {
            int length = channels.length;
            for (int i = 0; i < length; i++) {
                // Stops every channel at once, without fading.
                channels[i].stop();
            }
            lastChannel = null;
        }
    }

    public final void update() {
        if (soundId >= 0) {
            int length = channels.length;
            activeCount = 0;
            for (int i = 0; i < length; i++) {
                SoundChannel current = channels[i];
                if (current.active) {
                    if (current.fadeStep != 0) {
                        // The fade level stays within 0 to 1024. Reaching either end ends the
                        // fade, and reaching 0 also stops the channel.
                        current.fadeLevel = MathUtil.clamp(current.fadeLevel + current.fadeStep, 0, 1024);
                        if (current.fadeLevel <= 0 || current.fadeLevel >= 1024) {
                            current.fadeStep = 0;
                            if (current.fadeLevel <= 0) {
                                current.stop();
                            }
                        }
                        current.applyFade();
                    }
                    activeCount++;
                } else if (current == null) {
                    lastChannel = null;
                }
            }
            // The countdown decrements only while a sound is queued. clearQueue runs before play,
            // so play can queue a fresh request.
            if (this.queuedIndex >= 0 && --queueCountdown == 0) {
                int queued = this.queuedIndex;
                clearQueue();
                play(queued);
            }
        }
    }
}
