/*
 * Hosts video from a bound player on a TextureView by creating a native OpenGL context on the
 * view's surface when it becomes available, resizing it on size changes, and destroying it with
 * its Surface on teardown. The player is held weakly, and its viewport is pushed into the GL
 * context under a shared lock both on binding and when the player reports it has opened. A
 * listener set by the caller is stored and called after this view's own handling.
 */
package com.belsalin.playsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** 视频绘图控件 */
public class PlaySurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
	/**构造函数
	 * @param context Activity或者其它Context
	 */
	public PlaySurfaceView(Context context) {
        super(context);
        init(context);
    }
	public PlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	public PlaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}

    /** 内部初始化函数
     *	@param context Activity或者其它Context
     */
    protected void init(Context context) {    
        // Uses the superclass setter because this class's override only stores the listener and
        // would never register this view with the TextureView.
        super.setSurfaceTextureListener(this);
    }

    /** 视频播放器对象的引用 
     * @note 弱引用，若播放器已被释放，则OpenGL的镜头将指向空
     */
    protected WeakReference<PlaySDK> mRefPlayer = new WeakReference<>(null);

    Surface mVideoSurface = null;
    /** OpenGL绘图上下文句柄 */
    protected long mOpenGLContext = 0;
	/** 同步操作OpenGL锁 */
	protected final Lock mLockContext = new ReentrantLock();
    /** 使关联的GL上下文产生当前镜头视角 */
	protected void onSetViewport() {
		mLockContext.lock();
		try {
	        PlaySDK.setViewport(mOpenGLContext, mRefPlayer.get());
		} finally {
			mLockContext.unlock();
		}
	}
    /** 绑定视频播放器
	 * 
	 * @param player 视频播放器对象
	 */
    public void setPlayer(PlaySDK player) {
    	// Detaches the previously bound player first so it no longer refers to this view.
    	PlaySDK oldPlayer = mRefPlayer.get();
    	if (oldPlayer != null) {
    		oldPlayer.setPlaySurfaceView(null, null);    		
    	}
    	
    	mRefPlayer = new WeakReference<PlaySDK>(player);
    	// Runs even when player is null, so the GL context is given the cleared reference.
    	onSetViewport();

    	if (player != null) {
    		player.setPlaySurfaceView(this, new PlaySDK.OnOpenedListener() {
				@Override public void onOpenedListener(PlaySDK player) {
					// Ignores open events from a player that has since been replaced by another
					// setPlayer call.
					if (mRefPlayer.get() == player) {
						onSetViewport();
					}
				}
    		});
    	}
    }
    
    /** 获取播放器对象
	 * 
	 * @return 播放器对象
	 */
    public PlaySDK getPlayer() {
    	return mRefPlayer.get();
    }

        
    /**
     * Does not call super, so this view stays the registered listener and the caller's listener
     * only receives forwarded events.
     */
    @Override public void setSurfaceTextureListener(SurfaceTextureListener listener) {
    	mSurfaceListener = listener;
    }

    /** 用户指定的事件响应侦听器 */
    protected SurfaceTextureListener mSurfaceListener = null;
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		mLockContext.lock();
		try {
			mVideoSurface = new Surface(surface);
			// Destroys any context left from an earlier surface before creating a new one, so a
			// repeated availability does not leak it.
			if (0 != mOpenGLContext) {
				PlaySDK.destroyOpenGLContext(mOpenGLContext);
				mOpenGLContext = 0;
			}
			mOpenGLContext = PlaySDK.createOpenGLContext(PlaySDK.PLAY_OPENGL_ES_20, mVideoSurface, width, height);
	        // A zero handle means creation failed, so no viewport is set.
	        if (0 != mOpenGLContext) {
	        	onSetViewport();
	        }
		} finally {
			mLockContext.unlock();
		}
        
        // Called after the lock is released, so the caller's callback does not run while holding
        // the GL lock.
        if (mSurfaceListener != null) {
        	mSurfaceListener.onSurfaceTextureAvailable(surface, width, height);
        }    
	}
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		mLockContext.lock();
		try {
			PlaySDK.changeSurfaceSize(mOpenGLContext, width, height);
		} finally {
			mLockContext.unlock();
		}

        if (mSurfaceListener != null) {
        	mSurfaceListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
	}
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		mLockContext.lock();
		try {
			// The context is destroyed before the Surface it was created on is released.
			PlaySDK.destroyOpenGLContext(mOpenGLContext);
			mOpenGLContext = 0;
			
			if (mVideoSurface != null) {
				mVideoSurface.release();
				mVideoSurface = null;
			}
		} finally {
			mLockContext.unlock();
		}
        
        if (mSurfaceListener != null) {
        	return mSurfaceListener.onSurfaceTextureDestroyed(surface);
        }
        // With no caller listener, returning true lets the TextureView release the SurfaceTexture
        // itself.
        return true;
	}
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (mSurfaceListener != null) {
        	mSurfaceListener.onSurfaceTextureUpdated(surface);
        }		
	}	
}
