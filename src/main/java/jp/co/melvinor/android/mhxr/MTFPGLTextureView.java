/*
 * Runs an EGL rendering loop for a TextureView on its own thread, driving native code through
 * MTFPJNI. When the view's SurfaceTexture becomes available, the listener starts one RenderThread.
 * That thread sets up EGL on the texture, sends the size to the native side, then calls
 * renderFrame and swaps buffers until its finished flag is set. When the texture is destroyed, the
 * listener sets that flag and joins the thread, so EGL teardown and the native destroy
 * notification finish before the callback returns. The static mBackKeyFlg chooses which destroy
 * notifications the native side receives.
 */
package jp.co.melvinor.android.mhxr;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * TextureViewを継承したGLSurfaceView
 */
public class MTFPGLTextureView extends TextureView {

	private static final String TAG = "MTFPGLTextureView";

	/**
	 * The EGL objects are created in initEgl and released in destroyEgl, both called from run, so
	 * the context is current on this thread whenever renderFrame runs; the UI thread reaches it
	 * only through finish and join.
	 */
	static class RenderThread extends Thread
	{
		/* メンバ変数 */
		// Surfaceの大きさ
		private int width, height;
		// SurfaceTexture
		private SurfaceTexture surfaceTexture;
		// EGL_CONTEXT_CLIENT_VERSION
		private static int CONTEXT_CLIENT_VERSION = 0x3098;
		/* スレッドの終了フラグ */
		private volatile boolean finished;
		private EGL10 egl;
		private EGLDisplay display;
		private EGLSurface surface;
		private EGLConfig config;
		private EGLContext context;
		private GL gl;
		private static int redSize = 5;
		private static int greenSize = 6;
		private static int blueSize = 5;
		/**
		 * One-element out parameter reused by getConfigAttrib for every attribute query.
		 */
		private int[] value = new int[1];
		
		/* コンストラクタ */
		RenderThread(SurfaceTexture surfaceTexture, int width, int height){
			
			this.surfaceTexture = surfaceTexture;
			this.finished = false;
			this.width = width;
			this.height = height;
		}

		/* EGLContextのconfigの値を取得 */
	    private int getConfigAttrib(EGL10 egl,EGLDisplay display,
	    		EGLConfig config, int attribute) {
	    	
	    	// A failed query yields 0, so in chooseConfig an unreadable attribute counts as zero
	    	// depth or stencil, and it never matches the 5/6/5 colour sizes.
	    	return egl.eglGetConfigAttrib(display, config, attribute, value) ?
	    			value[0] : 0;
	    }

	    /* 初期化 */
		private void initEgl(){
			
			/* EGLの取得 */
				egl = (EGL10) EGLContext.getEGL();
			/* EGLDisplayの取得 */
				display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				if(display == EGL10.EGL_NO_DISPLAY) {
					throw new RuntimeException("eglGetDisplay failed" +
							GLUtils.getEGLErrorString(egl.eglGetError()));
				}
			/* EGLversionの初期化 */
				int[] version = new int[2];
				if(!egl.eglInitialize(display, version)) {
					throw new RuntimeException("eglInitialize failed" +
							GLUtils.getEGLErrorString(egl.eglGetError()));
				} 
			/* EGLConfigの取得 */	
				config = chooseConfig(egl, display);
			/* EGLContextの取得 */	
				context = createContext(egl, display, config);
			/* EGLSurfaceの取得 */	
				surface = egl.eglCreateWindowSurface(display, config, surfaceTexture , null);
				// Creates the window surface on the SurfaceTexture given by the listener; any
				// failure in these steps throws out of run before the loop starts, so no frame is
				// drawn and destroyEgl is not reached.
				if(surface == null || surface == EGL10.EGL_NO_SURFACE) {
					throw new RuntimeException("eglCreateWindowSurface failed" +
							GLUtils.getEGLErrorString(egl.eglGetError()));
				}
			/* EGLContextとEGLSurfaceの紐づけ */
				if(!egl.eglMakeCurrent(display, surface, surface, context)) {
					// Making the context current has to come before the size notification and the
					// render loop, since GL calls made on this thread use the context made current
					// here.
					throw new RuntimeException("eglMakeCurrent failed" +
							GLUtils.getEGLErrorString(egl.eglGetError()));
				}
			/* GLの取得 (GL10) */
				gl = context.getGL();
			/* Cppにwidth,heightの値を送信 */
				MTFPJNI.notifyOnSurfaceChanged(width,height);	
		}
		
		/* destroyするとき*/
		private void destroyEgl() {
			
			/* GLの解放 */
		    gl = null;
		    /* EGLContextの解放 */
		    egl.eglDestroyContext(display, context);
		    /* EGLSurfaceの解放 */
		    egl.eglDestroySurface(display, surface);
		    
		    /* EGLの各値をnullに */
		    context = null;
		    surface = null;
		    config = null;
		    display = null;
		    egl = null;
		}
		
		/* configを選定 */
	    public EGLConfig chooseConfig(EGL10 egl,EGLDisplay display) {
	    	
	    	/* init config info */
	        int[] attribs = new int[] {
	                EGL10.EGL_RED_SIZE, 4,
	                EGL10.EGL_GREEN_SIZE, 4,
	                EGL10.EGL_BLUE_SIZE, 4,
	                EGL10.EGL_RENDERABLE_TYPE, 4,
	                EGL10.EGL_NONE
	        };
	        
	        /* get config count from */
	        int[] num_config = new int[1];
	        // This first pass with a null array only fills num_config with the number of matching
	        // configs, so the array below can be sized exactly.
	        egl.eglChooseConfig(display, attribs, null, 0, num_config);
	        
	        /* read num_config int count as i32 */
	        int numConfigs = num_config[0];
	        // Zero matches ends setup with an exception thrown out of run.
	        if (numConfigs <= 0) {
	        	throw new IllegalArgumentException("No configs match configSpec");
	        }
	        
	        /* create array EGLconfig block as numConfigs */
	        EGLConfig[] configs = new EGLConfig[numConfigs];
	        egl.eglChooseConfig(display, attribs, configs, numConfigs, num_config);
	        return chooseConfig(egl, display, configs);
	    }
	    
	    /* get config info and check the prefer setting */
	    public EGLConfig chooseConfig(EGL10 egl,EGLDisplay display, EGLConfig[] configs) {
	        
	        // Returns the first config with no depth, no stencil and exactly 5/6/5 red/green/blue
	        // bits, or else the first config, which meets the minimum asked of eglChooseConfig.
	        for(EGLConfig config : configs) {
	            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
	            int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
	            
	            if ((d == 0) && (s == 0)) {
	            	int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
	                int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
	                int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
	                
	                if ((r == redSize) && (g == greenSize) && (b == blueSize)){ 
	                	return config;
	                }
	            }
	        }
	        // When called from the two-argument chooseConfig, configs holds at least one entry,
	        // because a zero count throws there.
	        return configs[0];
	    }

	    /* EGLContextの作成 */
	    public EGLContext createContext(EGL10 egl,EGLDisplay display, EGLConfig config) {
	    	
	        // Value 2 for EGL_CONTEXT_CLIENT_VERSION requests an OpenGL ES 2 context; EGL_NONE
	        // ends the list.
	        int[] attrib_list = {
	        		CONTEXT_CLIENT_VERSION, 2,
	        		EGL10.EGL_NONE 
	        };

	        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
	    }
	    
	    public void destroyContext(EGL10 egl,EGLDisplay display, EGLContext context) {
	    	
	    	egl.eglDestroyContext(display, context);
	    }
	    
	    /**
	     * 実行中のスレッドを終了させる。
	     */
	    public void finish() {
	    	
	        // Takes effect at the next loop check in run, so a frame already being rendered
	        // completes first.
	        finished = true;
	    }

	    @Override
	    public void run() {
	    	
	    	initEgl();
	    	// Set once a swap reports EGL_CONTEXT_LOST; after that the loop only sleeps in 10 ms
	    	// steps until finish is called, with no further rendering or recovery.
	    	boolean lost = false;
	    	
	    	/* 描画処理 */
	        while(!finished){
	            if(lost){
	                try {
	                    sleep(10);
	                }
	                catch (InterruptedException e) {
	                	MtDebug.error(TAG,e.getMessage());
	                }
	            }
	            else{
	            	MTFPJNI.renderFrame();
	            	// Any swap failure other than context loss throws, ending run without the
	            	// destroy notifications or destroyEgl.
	            	if(!egl.eglSwapBuffers(display,surface)) {
	                    final int error = egl.eglGetError();
	                    if(error == EGL11.EGL_CONTEXT_LOST) {
	                        lost = true;
	                        MTFPJNI.notifyOnGLContextLost();
	                    }
	                    else{
	                        throw new RuntimeException("eglSwapBuffers failed");
	                    }
	                }
	            }    
	        }
	        // A true back-key flag sends notifyOnDestroy instead of notifyOnSurfaceDestroyed and
	        // is then cleared, so the next teardown takes the surface path unless the flag is set
	        // again.
	        if(mBackKeyFlg == true){
                MTFPJNI.notifyOnDestroy();
                mBackKeyFlg = false;
            }else{
            	/* onSurfaceDestroy発生を通知 */
	            MTFPJNI.notifyOnSurfaceDestroyed();
            }
	        /* 終了処理 */
	        // Also after a context loss, so the lost context and its surface are released.
	        destroyEgl();
	    }
	}
	
	/* RenderThread */
	RenderThread renderThread;
	
/**
 * コンストラクタ
 */
    MTFPGLTextureView(Context context){
    	
        super(context);
        
        setSurfaceTextureListener(new SurfaceTextureListener() {
        	
	        /* IsSurfaceTextureAvaliableが呼ばれたとき */
	        @Override
	        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	        	
	            // Only one render thread exists at a time; renderThread returns to null in
	            // onSurfaceTextureDestroyed, letting a later texture start a fresh thread with its
	            // own size.
	            if(null == renderThread){
	            	renderThread = new RenderThread(surface,width,height); 
	                renderThread.start();
	            }
	        }

	        /* IsSurfaceTextureDestroyedが呼ばれたら */
	        @Override
	        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
	        	
	        	// With the back-key flag set, the start notification is skipped here and the
	        	// render thread sends notifyOnDestroy when it ends.
	        	if(mBackKeyFlg == false){
	        		/* onSurfaceDestroy発生を通知 */
		        	MTFPJNI.notifyOnSurfaceDestroyStart();
	        	}
	        	renderThread.finish();
                try{
                	// Blocks the UI thread until run has left its loop, sent its notification and
                	// released EGL, so the texture is not released while still in use.
                	renderThread.join();
                }
                catch ( InterruptedException e ) {
                	MtDebug.error(TAG,e.getMessage());
                }
                renderThread = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
	        }

	        // Size changes are ignored, so the native side only receives the size passed when the
	        // thread was created.
	        @Override
	        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	            
	        }

	        @Override
	        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	        	
	        }
        }); 
    }
    /* backkeyの変数 */
    public static boolean mBackKeyFlg = false;
};
