/*
 * Plays a list of local audio tracks through one MediaPlayer, in order or at random, and moves to
 * the next track each time one completes unless playback is paused or stopped. prepare(boolean)
 * creates the player and must be called first, because setBGMList and the looping and volume
 * setters use it directly. setBGMList keeps only files that exist. play() loads a track lazily by
 * opening it as a stream and giving its descriptor to the player, then starts it. dispose()
 * releases everything, and a later prepare(boolean) builds a new player.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.media.MediaPlayer;

import com.zendavel.qphoto.common.bean.BGMBean;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class BGM implements MediaPlayer.OnCompletionListener{
    private MediaPlayer mediaPlayer = null;
    /**
     * True once the current track's data source is set and prepared, and cleared whenever the
     * player is reset or stopped, so that play() loads a track again.
     */
    private boolean isPrepared = false;
    private ArrayList<BGMBean> bgmList = new ArrayList<>();
    /**
     * Position in bgmList of the track that is playing or is about to be prepared.
     */
    private int currentIndex = 0;
    private boolean mIsRandom;
    /**
     * Stream whose descriptor feeds the player; it stays open while the track plays and is closed
     * on the next prepare or on dispose.
     */
    private FileInputStream fis = null;
    private boolean mIsMute = false;
    private boolean mIsPause = false;
    /**
     * Starts true, so every guarded control does nothing until prepare(boolean) creates the
     * player.
     */
    private boolean mIsRelease = true;
    /**
     * Counts track load failures in a row; any successful load resets it to 0.
     */
    private int nonExistingFileCount = 0;

    public BGM(boolean isRandom) {
        this.mIsRandom = isRandom;
    }

    /**
     * Creates the player on the first call; on later calls a prepared player is reset so the next
     * play() reloads its track.
     */
    public void prepare(boolean isRandom) {
        mIsRandom = isRandom;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mIsRelease = false;
        } else if(isPrepared){
            mediaPlayer.reset();
            isPrepared = false;
        }
    }

    public void setRandomPlay(boolean isRandom) {
        mIsRandom = isRandom;
    }

    /**
     * Requires the player from prepare(boolean), since the reset here has no null check.
     */
    public void setBGMList(ArrayList<BGMBean> list){
        checkListStatus(list);
        mediaPlayer.reset();
    }

    /**
     * Rebuilds bgmList from only the entries whose path exists and rewinds to index 0; for
     * example, three entries with the second missing leave two tracks. A null list leaves it
     * empty.
     */
    private void checkListStatus(ArrayList<BGMBean> list) {
        isPrepared = false;
        bgmList.clear();
        currentIndex = 0;
        if (mediaPlayer != null)
            mediaPlayer.reset();
        if(list != null){
            for(int i = 0; i < list.size(); i ++){
                File current = new File(list.get(i).getPath());
                if(current.exists())
                    bgmList.add(list.get(i));
            }
        }
    }

    private boolean checkControl() {
        return !mIsRelease && mediaPlayer != null;
    }

    /**
     * Loads bgmList[currentIndex] into the player; it does nothing for an empty list or while
     * paused, and isPrepared stays false in that case.
     */
    private void prepare() {
        if(bgmList.size() == 0)
            return;
        try {
            if(!mIsPause) {
                DebugLog.log("========= prepare index: " + currentIndex);
                mediaPlayer.reset();
                File current = new File(bgmList.get(currentIndex).getPath());
                // Closes the previous track's stream before the next one is opened.
                if (fis != null)
                    fis.close();
                fis = new FileInputStream(current);
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.prepare();
                isPrepared = true;
                nonExistingFileCount = 0;
                mediaPlayer.setOnCompletionListener(this);
            }
        } catch (Exception e) {
            DebugLog.log("Error on prepate at index " + currentIndex + ", " + e.toString());
            e.printStackTrace();
            // A track that fails to open is skipped by moving to the next one, until as many
            // tracks as the list holds have failed in a row.
            if (++nonExistingFileCount < bgmList.size())
                prepareNext();
            else
                nonExistingFileCount = 0;
        }
    }

    /**
     * Picks the next index and prepares it; in sequential mode the index wraps, so index 2 of 3
     * goes to 0.
     */
    private void prepareNext() {
        synchronized (this){
            isPrepared = false;
            if(!mIsRandom){
                currentIndex++;
                if(currentIndex >= bgmList.size())
                    currentIndex = 0;
            }else{
                int newIndex = getRandomIndex();
                // Avoids replaying the same track: with 4 tracks, current 3 and a draw of 3, the
                // index becomes (3+1)%4 = 0.
                if(newIndex == currentIndex)
                    currentIndex = (currentIndex + 1) % bgmList.size();
                else
                    currentIndex = newIndex;
            }
            prepare();
        }
    }

    private int getRandomIndex(){
        return new Random().nextInt(bgmList.size());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A paused or stopped player does not advance when a track ends.
        if(!mIsPause) {
            prepareNext();
            play();
        }
    }

    /**
     * Clears the pause flag and loads a track only when none is prepared, drawing a random start
     * in random mode; it then starts playback if the list holds any track.
     */
    public void play() {
        if (!checkControl())
            return;
        mIsPause = false;
        // An already playing player is left as it is.
        if(mediaPlayer.isPlaying())
            return;
        if(mIsMute) {
            DebugLog.log("onCompletion Current is mute");
            mediaPlayer.setVolume(0, 0);
        }
        try {
            synchronized (this){
                if(!isPrepared) {
                    if (mIsRandom) {
                        currentIndex = getRandomIndex();
                    }
                    prepare();
                }
                if (bgmList.size() > 0) {
                    mediaPlayer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasContent(){
        return bgmList.size() > 0;
    }

    /**
     * Marks the player paused so completion won't advance, and clears isPrepared because a stopped
     * MediaPlayer must be prepared again; the next play() reloads the current track, or a random
     * one in random mode.
     */
    public void stop() {
        if (!checkControl())
            return;
        mIsPause = true;
        mediaPlayer.stop();
        synchronized (this) {
            isPrepared = false;
        }
    }

    /**
     * Rewinds and pauses without setting the pause flag, so the next play() starts the same
     * prepared track from its beginning.
     */
    public void switchTracks(){
        if(!checkControl())
            return;
        mediaPlayer.seekTo(0);
        mediaPlayer.pause();
    }

    /**
     * Keeps isPrepared, so play() resumes from where playback paused.
     */
    public void pause() {
        if (!checkControl())
            return;
        mIsPause = true;
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        try {
            if (!checkControl())
                return false;
            // An IllegalStateException from a player in an invalid state is reported as not
            // playing.
            return isPrepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Unlike the guarded controls, this and the next two setters need a live player, from
     * prepare(boolean) until dispose().
     */
    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    /**
     * Stops, releases the player and closes the stream; the controls then do nothing until
     * prepare(boolean) makes a new player.
     */
    public void dispose(){
        if (!checkControl())
            return;
        if(mediaPlayer.isPlaying()) {
            this.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        mIsRelease = true;
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fis = null;
        }
        isPrepared = false;
        bgmList.clear();
    }

    /**
     * Read only by play(), which then sets both volumes to 0 before starting.
     */
    public void setMute(boolean mute){
        mIsMute = mute;
    }
}
