/*
 * Keeps one current MusicPlayer, the last one built by create, which plays local files and reports
 * progress. Each play reloads only when the path differs from currentPath, and otherwise restarts
 * the already prepared player. While playing, a ProgressThread broadcasts "MUSIC_ACTION" intents
 * and posts PLAYING events about every 20 ms. Completion sends a "C" broadcast and a PLAYCOMPLETE
 * event. The volatile playing flag and the progressThread field let old threads end: each thread
 * loops only while playing is true and it is still the current thread.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.pelbelor.fep.aphone.event.PlayerEvent;

import java.io.File;
import java.io.IOException;

import de.greenrobot.event.EventBus;
import zhl.common.utils.DisplayUtils;

public class MusicPlayer
{
    /**
     * create replaces this, and completion callbacks use it to clear the path.
     */
    private static MusicPlayer instance;
    /**
     * The field is volatile because each progress thread compares itself to it to decide whether
     * to keep looping.
     */
    private volatile ProgressThread progressThread;
    private long currentPosition;
    private volatile boolean playing;
    private String currentPath;
    private int musicType;
    private Context context;
    public MediaPlayer mediaPlayer;

    private MusicPlayer()
    {
        mediaPlayer = new MediaPlayer();
        progressThread = new ProgressThread();
        currentPosition=0;
        // The flag starts true, but no thread runs until startProgress.
        playing = true;
        currentPath="";
        musicType=0;
    }
    
    public static MusicPlayer create(Context context,int musicType)
    {
        if (instance != null)
        {
           try
           {
               // Clearing playing ends the old thread's loop on its next check, whether or not
               // stop() succeeds; any exception here is ignored.
               instance.playing= false;
               instance.mediaPlayer.release();
               instance.progressThread.stop();
           }
           catch (Exception e)
           {

           }        
        }
        
        MusicPlayer p = new MusicPlayer();
        p.context = context;
        p.musicType=musicType;
        instance = p;
        return p;
    }
    
    
    public boolean play(String path)
    {
        if (path == null)
        {
            DisplayUtils.showToast(context, "文件不存在，无法播放");
            return false;
        }
        
        boolean result=false;
        
        try
        {
            // Paths are compared after trimming, so "a.mp3 " matches "a.mp3". A match skips
            // reloading and just starts the existing player again.
            if (!(path.trim().equals(currentPath.trim())))
            {
                try
                {
                    mediaPlayer.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                mediaPlayer = new MediaPlayer();
                // The path is cleared first and set only after prepare succeeds, so a failed load
                // leaves no path recorded.
                currentPath = "";
                File f = new File(path);               
                // Directories and missing paths are rejected with a toast.
                if (f != null && f.isFile() && f.exists())
                {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    currentPath = path;
                }
                else
                {
                    DisplayUtils.showToast(context, "文件不存在，无法播放");
                    return false;
                }
                
            }
            
            mediaPlayer.start();
            startProgress();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer arg0)
                {
                    stopProgress();
                    Intent widgetIntent = new Intent("MUSIC_ACTION");
                    widgetIntent.putExtra("T", "C");
                    widgetIntent.putExtra("musicType", musicType);
                    context.sendBroadcast(widgetIntent);
                    // Clearing the path makes the next play of the same file reload it from the
                    // start.
                    instance.currentPath = "";
                    EventBus.getDefault().post(new PlayerEvent(PlayerEvent.PlayerEventType.PLAYCOMPLETE,musicType));
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer arg0, int arg1, int arg2)
                {
                    stopProgress();
                    DisplayUtils.showToast(context, "播放失败");
                    try
                    {
                        arg0.release();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }                 
                    // The field is replaced only if the failed player is still the current one.
                    // Returning false lets MediaPlayer go on to call the completion listener.
                    if (arg0 == mediaPlayer)
                    {
                        mediaPlayer = new MediaPlayer();
                        currentPath = "";
                    }
                    return false;
                }

            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {

                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // A prepared callback from a player that has since been replaced is ignored.
                    if (mp == mediaPlayer)
                    {
                        mp.start();
                    }
                }
            });
            result=true;
            return result;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            return result;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return result;
        }
        
       
        
    }

    private void stopProgress()
    {
        try
        {
            // The flag is cleared before stop() so the thread's loop ends even if stop() throws.
            playing=false;
            progressThread.stop();
        }
        catch(Exception ex)
        {
        	
        }
    }

    private void startProgress()
    {
        playing=true;
        // A new thread is started each time; the previous one exits because it is no longer the
        // value of progressThread.
        progressThread=new ProgressThread();
        progressThread.start();       
    }

    public void togglePause()
    {

        if (mediaPlayer.isPlaying())
        {
            stopProgress();
            mediaPlayer.pause();
        }
        else
        {
            mediaPlayer.start();
            startProgress();
        }        
    }
    
    public int getDuration()
    {
    	
    	if(mediaPlayer!=null)
    	{
			// Returns the player's duration in milliseconds, or -1 when there is no player.
			return mediaPlayer.getDuration();
    	}
    	else
    	{
    		return -1;
    	}

    }
    
    
    
    public void stop()
    {
        stopProgress();
        currentPath="";
        // Because currentPath is cleared, a later play of the same path reloads the file.
        mediaPlayer.stop();
    }

    public void release()
    {
    	currentPath="";
        if(mediaPlayer!=null)
		{
			// The player is stopped, reset and released in that order; after release, play with
			// any path builds a new player.
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			stopProgress();
		}
    }
    
    public boolean isPlayingPath(String path)
    {
        // path must not be null, since it is trimmed before the comparison.
        if(mediaPlayer!=null&&path.trim().equals(currentPath.trim()))
		{
    	    return mediaPlayer.isPlaying();			
		}
    	return false;	
    }
    

    public long getCurrentPosition()
    {
    	if(mediaPlayer!=null)
    	{
    		currentPosition = mediaPlayer.getCurrentPosition();
    		return currentPosition;
    	}
    	else
    	{
    		return -1;
    	}


    }

    public void seekTo(int proress)
    {
    	  mediaPlayer.seekTo(proress);
    }

    class ProgressThread extends Thread
    {
        @Override
        public void run()
        {
          // The loop ends once playing is cleared or another thread replaces this one as
          // progressThread.
          while(playing && progressThread == this)
          {
        	  try
        	  {
        		  if(mediaPlayer!=null&&mediaPlayer.isPlaying())
    			  {
    				  Intent widgetIntent = new Intent("MUSIC_ACTION");
    	                widgetIntent.putExtra("musicType", musicType);
    	                widgetIntent.putExtra("T", "P");
                        widgetIntent.putExtra("progress", getCurrentPosition());
                        context.sendBroadcast(widgetIntent);
                        EventBus.getDefault().post(new PlayerEvent(PlayerEvent.PlayerEventType.PLAYING,(int)getCurrentPosition(),musicType));
                        // A 20 ms sleep gives about 50 updates per second; any exception,
                        // including an interrupt, is ignored and the loop goes on.
                        sleep(20);
    			  }
    		  } catch (Exception e)
        	  {
        		  
        	  }
          }    
        }
    }
    
    public int getMusicType(){
        return  musicType;
    }
    
    public String getCurrentPath(){
        return currentPath;
    }

  
}
