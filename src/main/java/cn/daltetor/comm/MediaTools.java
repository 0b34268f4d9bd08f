/*
 * Static audio and video helpers for Android. One looping VideoView plays a raw resource. A single
 * shared SoundPool holds samples indexed by their position in the list passed to initSoundPool.
 * Thin wrappers read and set the music stream volume through AudioManager. initSoundPool must run
 * before playSound. soundStreamId and wavId hold the last started stream so the next play or
 * stopSound can stop it. release drops the pool so init can run again.
 */
package cn.daltetor.comm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

public class MediaTools {
    /**
     * Shared by every sound method; null means not yet initialised or already released.
     */
    static SoundPool soundPool = null;
    static Map<Integer, Integer> soundMap;
    static int soundStreamId = -1;
    static int wavId = -1;

    static public void playLoop(final Context context, final VideoView player, final int raw_video_res)
    {
        // Addresses the packaged raw resource by its id through an android.resource URI.
        final String UrlPath="android.resource://"+context.getPackageName()+"/"+raw_video_res;
        player.setVideoURI(Uri.parse(UrlPath));
        player.start();
        // Looping is switched on once the player is prepared; the completion listener reloads and
        // restarts the same URI as a second route back to the start.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //循环播放
                player.setVideoPath(UrlPath);
                player.start();
            }
        });
    }

    static public boolean initSoundPool(final Context context, final int[] wavList){
        // Returns false without reloading when a pool already exists, so release must come first
        // to load a different list.
        if (soundPool != null) return false;
        soundMap = new HashMap<Integer, Integer>();
        //第一个参数为：同时播放多少个声音,第二个参数：声音类型,加载一个第三个参数：声音的质量
        soundPool = new SoundPool(wavList.length,AudioManager.STREAM_MUSIC,5);

        //用来监听声音是否加载完
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId,0,0,1,0,1);
            }
        });

        for (int i=0; i< wavList.length;i++)
            soundMap.put(i, soundPool.load(context,wavList[i],1));
        wavId = -1;
        soundStreamId = -1;

        return true;
    }

    static public boolean stopSound(final Context context)
    {
        if (soundPool == null) return false;
        if (soundStreamId >= 0 ) soundPool.stop(soundStreamId);
        wavId = -1;
        return true;
    }

    static public void release() {
        if(soundPool!=null)    soundPool.release();
        soundPool = null;
    }

    /**
     * A loop count of -1 tells SoundPool to repeat until stopped.
     */
    static public int playSoundLoop(final Context context, final int sound){
        return playSound(context, sound, -1);
    }

    static public int playSound(final Context context, final int sound, int number)
    {
        if (soundPool == null) return -1;
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Stopping the previous stream first means only one sound started here plays at a time.
        stopSound(context);

        float audioMax = (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float audioCurrentVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float volumnRatio = audioCurrentVolume;
        // sound must be an index into the list given to initSoundPool; otherwise the map lookup is
        // null and unboxing it throws NullPointerException.
        soundStreamId = soundPool.play(soundMap.get(sound),volumnRatio,volumnRatio,1,number,1f );
        wavId = sound;
        return soundStreamId;
    }

    static public void pauseSystemMusic(final Context context) {
        Intent c = new Intent();
        c.setAction("com.android.music.musicservicecommand.pause");
        c.putExtra("command", "pause");
        context.sendBroadcast(c);
    }

    static public int getMusicVolume(final Context context){
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int oldVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return oldVoice;
    }

    /**
     * Sets the music stream with the play-sound flag and returns the level it replaced, so a
     * caller can restore it later.
     */
    static public int setMusicVolume(final Context context, int volume){
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int oldVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        return oldVoice;
    }
}
