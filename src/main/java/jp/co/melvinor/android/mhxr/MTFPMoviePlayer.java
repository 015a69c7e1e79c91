/*
 * Wraps one MediaPlayer and its Surface, turning each player callback into an MTFPEvent sent
 * through MTFPJNI.notifyEvent. The expected order is to set a data source from an asset or a path,
 * attach a surface, prepare, then play, pause, seek or stop, and finally cleanUp. The data-source,
 * prepare and playback methods catch IllegalStateException and log it through MtDebug.error, so a
 * call made in the wrong player state is only logged. After cleanUp the player is null, so any
 * later call throws NullPointerException.
 */
package jp.co.melvinor.android.mhxr;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.view.Surface;

import java.io.IOException;

public class MTFPMoviePlayer{
	
	private final static String TAG = "MTFPMoviePlayer";

	/** MediaPlayerクラスのインスタンス */
	private MediaPlayer player;

	/** サーフェイス */
	private Surface surface;

	/**
	 * コンストラクタ
	 */
	public MTFPMoviePlayer() {
	    
		// The new player is idle until a data source is set.
		player = new MediaPlayer();
		
		initListeners();
	}
	
	private void initListeners(){
		
		player.setOnPreparedListener(new OnPreparedListener(){
			@Override
		    public void onPrepared(MediaPlayer mp){
				
				// Prepared, completion and seek events carry one slot, left null.
				MTFPEvent _event = new MTFPEvent( "MediaPlayerOnPrepared", 1 );
				_event.setParameter( 0, null );
		    	
		        MTFPJNI.notifyEvent(_event);
		    }			
		});
		
		player.setOnCompletionListener(new OnCompletionListener(){

			@Override
		    public void onCompletion(MediaPlayer mp){
				
				MTFPEvent _event = new MTFPEvent( "MediaPlayerOnCompletion", 1 );
				_event.setParameter( 0, null );
		    	
		        MTFPJNI.notifyEvent(_event);
		    }
		});
		
		player.setOnSeekCompleteListener(new OnSeekCompleteListener(){

			@Override
			public void onSeekComplete(MediaPlayer mp){
				
				MTFPEvent _event = new MTFPEvent( "MediaPlayerOnSeekCompleted", 1 );
				_event.setParameter( 0, null );
		    	
		        MTFPJNI.notifyEvent(_event);
			}});
		
		player.setOnErrorListener(new OnErrorListener(){

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra){
				
				// The error event carries what and extra as two integer parameters. Returning true
				// marks the error as handled, so MediaPlayer does not also call the completion
				// listener.
				MTFPEvent _event = new MTFPEvent( "MediaPlayerOnError", 2 );
				_event.setParameter( 0, _event.new IntegerParameter(what) );
				_event.setParameter( 1, _event.new IntegerParameter(extra) );
		    	
		        MTFPJNI.notifyEvent(_event);
		        
				return true;
			}
		});
		
		player.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener(){

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height){

				MtDebug.info(TAG, "Video size changed("+width+","+height+")");
				
				// Width and height are only logged; the event's single parameter is always 0, and
				// callers read the size with getVideoWidth and getVideoHeight.
				MTFPEvent _event = new MTFPEvent( "MTFPMoviePlayerVideoSizeChanged", 1 );
				_event.setParameter( 0, _event.new IntegerParameter(0) );
		    	
		        MTFPJNI.notifyEvent(_event);
			}
			
		});
	}

	/**
	 * メディアプレイヤーリソースの開放を行います。 
	 */
	public void cleanUp(){

	    if (player != null) {
	    	// stop runs before reset. If the player is in a state that cannot stop, stop catches
	    	// the IllegalStateException, so cleanup still continues.
	    	stop();
	    	player.reset();
	    	player.release();
	    	player = null;
	    	// The surface is released only inside this branch, so a second cleanUp, with player
	    	// already null, does nothing.
	    	if (surface != null) {
	    		surface.release();
	    		surface = null;
	    	}
	    }
	}
	
	/**
	 * 映像の高さを返します
	 * @return 映像の高さ
	 */
	public int getVideoHeight(){
		// Throws NullPointerException after cleanUp, since there is no null check.
		return player.getVideoHeight();
	}
	
	/**
	 * 映像の幅を返します。
	 * @return 映像の幅
	 */
	public int getVideoWidth(){
		return player.getVideoWidth();
	}

	/**
	 * setAssetPath<BR> 
	 * assets内のパスを指定し、データソースに設定します。<BR>
	 * @param context		コンテキスト
	 * @param filepath		assets内のパス
	 */
	public void setAssetPath(Context context, String filepath) {
		
	    MtDebug.info(TAG, filepath);
	
	    AssetManager am = context.getResources().getAssets(); 
	    AssetFileDescriptor afd;
		try {
			// openFd works only on assets stored uncompressed, and throws IOException otherwise.
			afd = am.openFd(filepath);
		    
			try {
				// The offset and length pick out the asset's bytes inside the package file that
				// the descriptor refers to.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// The player no longer needs this descriptor once setDataSource returns or
				// throws, so it is closed here.
				afd.close();
			}
		} catch (IllegalArgumentException e) {
			// Failures are only logged, so the player has no data source and a later prepare logs
			// an IllegalStateException.
			MtDebug.error(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			MtDebug.error(TAG, e.getMessage());
		} catch (IOException e) {
			MtDebug.error(TAG, e.getMessage());
		}
	}
	
	/**
	 * 外部ストレージ内のパスを指定し、データソースに設定します
	 * @param path 外部ストレージ内のパス
	 */
	public void setExternalStoragePath(String path){
		
		MtDebug.info(TAG, path);
		
		try{
			// A failure here is logged, and the player is left without a data source.
			player.setDataSource(path);
		}catch (IllegalArgumentException e){
			MtDebug.error(TAG, e.getMessage());
		}catch (IllegalStateException e){
			MtDebug.error(TAG, e.getMessage());
		}catch (IOException e){
			MtDebug.error(TAG, e.getMessage());
		}
	}

	/**
	 * setSurface<BR>
	 * サーフェイスの設定をします。<BR>
	 * @param st	サーフェイステクスチャ
	 */
	public void setSurface(SurfaceTexture st) {
	    
		MtDebug.info(TAG, "MoviePlayer surface attached.");
	    
		// Each call wraps the texture in a new Surface; the one before is released.
		if (surface != null) {
			surface.release();
		}
		surface = new Surface(st);
		// The player draws video frames into the new surface.
		player.setSurface(surface);
	}

	/**
	 * 指定位置へシークします
	 * @param step シーク先の位置(ミリ秒)
	 */
	public void seek(int step) {
		try{
			// step is in milliseconds, and the seek's end is reported through the
			// MediaPlayerOnSeekCompleted event.
			player.seekTo(step);
		}catch(IllegalStateException e){
			MtDebug.error(TAG, e.getMessage());
		}
	}
	
	public void prepare(){
		
		try{
			// This prepare is synchronous and blocks the calling thread until the source is ready
			// or fails.
			player.prepare();
		}catch(IllegalStateException e){
			MtDebug.error(TAG, e.getMessage());
		}catch(IOException e){
			MtDebug.error(TAG, e.getMessage());
		}
	}

	/**
	 * play<BR>
	 * 動画の再生を行います。
	 */
	public void play(){

		try{
			player.start();
		}catch(IllegalStateException e){
			MtDebug.error(TAG, e.getMessage());
		}
	    
	}

	/**
	 * pause<BR>
	 * 再生の一時停止をします。<BR>
	 */
	public void pause() {
	    
		try{
			player.pause();
		}catch(IllegalStateException e){
			MtDebug.error(TAG, e.getMessage());
		}
	}

	/**
	 * stop<BR>
	 * 動画再生の停止<BR>
	 */
	public void stop() {
	
		try{
			player.stop();
		}catch(IllegalStateException e){
			MtDebug.error(TAG, e.getMessage());
		}
	}
	
	public void setVolume(float volume){
		
		// The same volume applies to the left and right channels; MediaPlayer expects values from
		// 0.0 to 1.0.
		player.setVolume(volume, volume);
	}
}
