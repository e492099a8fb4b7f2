package com.lornevan.virtualdisplay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 
 * 处理5.0以上机型
 *
 */
public class MediaProjectionHandle {

    private VirtualDisplay display;
    private MediaProjectionManager manager;
    private MediaProjection  projection;
    private int screenDensity;
    private int screenWidth;
    private int screenHeight;
    private ImageReader reader;
    private Bitmap bitmap;
    private Image image;
    public static int sW;
    public static int sH;
    private CommonBroadcastReceiver receiver;
    private int mresultCode;
	private Intent mIntent;
	private MediaCodec mediaCodec;
	private Surface mSurface;
	private BufferedOutputStream outputStream;
	private Thread scaptureThread;
	private volatile boolean stop = false;
	private Context ctx;
	private static MediaProjectionHandle INSTANCE = null;
	
	/**
	 * Only the first caller's Context is kept. Later calls return the same instance and ignore
	 * their argument.
	 */
	public static MediaProjectionHandle getInstance(Context ctx){
		if(INSTANCE == null){
			INSTANCE = new MediaProjectionHandle(ctx);
		}
		return INSTANCE;
	}
	
	private MediaProjectionHandle(Context ctx){
		this.ctx = ctx;
		init();
	}
	
    /**
     * sW and sH must be set before AvcEncoder runs, because it sizes the encoder and creates
     * mSurface, which the virtual display renders into. From API 33 the receiver is not exported,
     * so only this app's broadcasts reach it.
     */
    protected void init() {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
		screenDensity = dm.densityDpi;
		sW = screenWidth;
		sH = screenHeight;
        receiver = new CommonBroadcastReceiver();
        IntentFilter filter = new IntentFilter("msg.accept.change.wh");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
        manager = (MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ctx.startService(new Intent(ctx,ScreenCaptureService.class));
        AvcEncoder(sW, sH);
        createH264File();
    }
	    
	/**
	 * Keeps resultCode and data so startScreenCapture can rebuild the projection later without
	 * asking the user again. requestCode is not checked. A refused grant gives no projection, and
	 * nothing starts.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mresultCode = resultCode;
        mIntent = data;
        projection = manager.getMediaProjection(mresultCode, mIntent);
        if (projection != null) {
            setUpVirtualDisplay();
        }
    }
    
    /**
     * There are three paths: reuse the live projection, rebuild one from the saved grant, or ask
     * the user with request code 1. A saved resultCode of 0 counts as no grant. The last path
     * needs ctx to be an Activity, and capture only starts once onActivityResult runs. Without an
     * open H.264 file nothing starts.
     */
    public void startScreenCapture(){
    	if (outputStream == null) {
    		return;
    	}
    	stop= false;
        if (projection != null) {
            setUpVirtualDisplay();
        } else if (mresultCode != 0 && mIntent != null) {
            projection = manager.getMediaProjection(mresultCode, mIntent);
            setUpVirtualDisplay();
        } else {
            Intent captureIntent = manager.createScreenCaptureIntent();
            Activity activity = (Activity)ctx;
            activity.startActivityForResult(captureIntent,1);
        }
    }


	/**
	 * The virtual display mirrors into the encoder's input surface at sW×sH, so AvcEncoder must
	 * have run first. Each call starts a new drain thread.
	 */
	public void setUpVirtualDisplay() {
        System.out.println("-------"+projection);
    	display = projection.createVirtualDisplay("screen-mirror",
			    	                		sW, sH,screenDensity,
                                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                			                mSurface,
                                            new VirtualDisplay.Callback() {
                                                @Override
                                                public void onResumed() {
                                                	System.out.println("111111111111111111111111111111");
                                                    super.onResumed();
                                                }
                                            },null);
        
		// 不断从编码器取出数据写入文件
		scaptureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends only when stop becomes true. offerEncoder polls with a zero
				// timeout and never blocks.
				while(!stop){
					offerEncoder();
				}
			}
		});
		scaptureThread.start();		
    }
	
    /**
     * The display is released first, so nothing renders into the encoder surface. projection is
     * then set to null, so the next startScreenCapture uses the saved grant. Once the drain thread
     * has ended, the file is flushed; encoder and file stay open for the next start. The receiver
     * is unregistered only once.
     */
    public void stopScreenCapture() {
        if (display != null) {
            display.release();
        }
        stop = true;
        if(projection != null){
        	projection.stop();
        	projection = null;
        }
        if (scaptureThread != null) {
        	scaptureThread.interrupt();
        	try {
        		scaptureThread.join();
        		outputStream.flush();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
		ctx.stopService(new Intent(ctx,ScreenCaptureService.class));
		if(receiver != null){
			ctx.unregisterReceiver(receiver);
			receiver = null;
		}
    }

    /**
     * 横竖屏切换时按新的宽高重建编码器和虚拟屏.
     */
	class CommonBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			int w = intent.getIntExtra("W", 0);
			int h = intent.getIntExtra("H", 0);
			// Missing or non-positive extras leave the current size unchanged.
			if (w <= 0 || h <= 0) {
				return;
			}
			sW = w;
			sH = h;
			if (projection != null) {
				// The display is released, and the drain thread ends, before the codec and its
				// surface. The new encoder creates a new mSurface, and setUpVirtualDisplay then
				// targets that surface with a new drain thread.
				display.release();
				stop = true;
				try {
					scaptureThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stop = false;
				mediaCodec.flush();
				mediaCodec.release();
				mediaCodec = null;
				mSurface.release();
				
				AvcEncoder(sW, sH);
				
				setUpVirtualDisplay();

			}			
		}
	}
	
	
///////////////////////////////////////// 图片相关
    
	
    public void keepPicture(String name) {
        if (reader != null) {
            // acquireLatestImage drops older queued frames and returns null when no frame is
            // ready.
            image = reader.acquireLatestImage();
        }
        if (image != null) {
            final Image.Plane planes = image.getPlanes()[0];
            final ByteBuffer buffer = planes.getBuffer();
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int pixelStride = planes.getPixelStride();
            final int rowStride = planes.getRowStride();
            // rowStride includes padding at the end of each row. For example, width 1080,
            // pixelStride 4 and rowStride 4352 give rowPadding 32, so the bitmap is 1088 pixels
            // wide before cropping.
            final int rowPadding = rowStride - pixelStride * width;

            bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);

            // The crop requires sW and sH to fit within the image. Otherwise createBitmap throws
            // IllegalArgumentException.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, 
                    MediaProjectionHandle.sW,
                    MediaProjectionHandle.sH
                    );
            
            saveVideoH264(bitmap);//生成H264文件.
            
            image.close();
        }        
	}
	  
	  
	  
	  
////////////////////////////////////////////	  
	  
	public void AvcEncoder(int screenWidth,int screenHeight){
		try {
			// Settings: 2 Mbit/s, 50 fps, one key frame per second. Surface input means frames
			// arrive through mSurface, which must be created after configure and before start. On
			// IOException only the trace is printed.
			mediaCodec = MediaCodec.createEncoderByType("video/avc");
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, screenWidth, screenHeight);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 50);
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			mediaCodec.configure(mediaFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE); 
			mSurface = mediaCodec.createInputSurface(); 
			mediaCodec.start();
		 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建h264文件
	 */
	public void createH264File(){
		// Each call truncates video_encoded.H264 in the external storage root. If opening fails,
		// outputStream keeps its previous value.
		File file = new File(Environment.getExternalStorageDirectory(),
				 "video_encoded.H264");
		try
		{
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			Log.i("AvcEncoder", "outputStream initialized");
		}
		catch (Exception e){   
			e.printStackTrace();
		}
	}

	//编码H264   
	public void offerEncoder(){
		try {
			// The buffer array is fetched once per call. Any negative index, including a
			// buffers-changed signal, ends this pass, and the next call fetches the array again.
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			 //保质保量的写出来.
			int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0); 
			while (outputBufferIndex >= 0) {
			     ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
			     byte[] outData = new byte[bufferInfo.size];
			     outputBuffer.get(outData); 
				 //将其写入文件
			      outputStream.write(outData, 0, outData.length);
			      Log.i("AvcEncoder",outData.length+" bytes written");
			      // Each buffer must be handed back, or the encoder runs out of output buffers and
			      // stalls.
			      mediaCodec.releaseOutputBuffer(outputBufferIndex, false);  
			      outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0); 
			}
		 } catch (Throwable t) {
			  t.printStackTrace();
		 }
	   
	}
		  
	/**
	 * mBitmap is recycled here, so callers must not use it afterwards. The encoder is drained
	 * once.
	 */
	public void saveVideoH264(Bitmap mBitmap){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    mBitmap.recycle();
		baos.toByteArray();
		
		offerEncoder();
		
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
     
    /**
     * Overwrites bitName.png. mkdir creates only the last directory level.
     */
    public void saveMyBitmap(String bitName,Bitmap mBitmap) {
    	File f1 = new File("/sdcard/screenCapture/");
    	if( !f1.exists()){
    		f1.mkdir();
    	}
    	
        File f = new File("/sdcard/screenCapture/"+bitName+".png");
        try {
            f.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }	
	  
}
