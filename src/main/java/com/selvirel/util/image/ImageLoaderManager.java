package com.selvirel.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.selvirel.activity.OrgLoginActivity;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.selvirel.util.ServerSetting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>ImageLoader简单封装,全局只有一个实例</p>
 * <p>基于UIL开源引擎的图片载入工具</p>
 * 
 * <p>功能:图片文件路径 转换成 file uri;
 * displayImage - 显示在线图片;
 * displayImageWithOptions - 显示在线图片(方法重载,可设置信息);
 * displayDrawableImage - 显示资源图片;
 * clearDiskCache - 移除磁盘缓存;
 * clearMemoryCache - 移除内存缓存
 * </p>
 * 
 */
public class ImageLoaderManager {
	
	/**
	 * Private so that the only instance is the one created in getInstance.
	 */
	private ImageLoaderManager() {
	}

	/**
	 * volatile so that a thread skipping the synchronized block in getInstance still sees a fully
	 * constructed instance.
	 */
	private volatile static ImageLoaderManager instance = null;

	public static ImageLoaderManager getInstance() {
		if(instance == null) {
			synchronized (ImageLoaderManager.class) {
				// 双重检查单例
				if(instance == null) {
					instance = new ImageLoaderManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * To file URI.
	 * 将文件路径转换为本地文件URI,URI为Uri.decode转码后的字串
	 *
	 * @param absolutePath the absolute path file
	 * @return the uri
	 */
	public static String toFileUri(String absolutePath) {
		if (absolutePath == null) {
			return null;
		}
		return Uri.decode(Uri.fromFile(new File(absolutePath)).toString());
	}
	
	
	
	/**
	 * 清除磁盘缓存
	 */
	public void clearDiskCache(){
		ImageLoader.getInstance().clearDiscCache();
	}
	
	/**
	 * 清除内存缓存
	 */
	public void clearMemoryCache(){
		ImageLoader.getInstance().clearMemoryCache();
	}
	
	/**
	 * 显示在线网络图片
	 * @param url
	 * @param imageView
	 * @param mipmap_id
	 * @param imageLoadingListener
	 */
	public void displayImage(String url, ImageView imageView, int mipmap_id,
			ImageLoadingListener imageLoadingListener) {
		// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel, so transparent
		// areas are not kept.
		DisplayImageOptions options= new DisplayImageOptions.Builder()
		.showImageOnLoading(mipmap_id)//设置图片下载期间显示的图片  
		.cacheInMemory(true)//设置下载的图片是否缓存在内存中  
		.cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中  
		.bitmapConfig(Bitmap.Config.RGB_565 )//设置图片颜色
		.considerExifParams(true)//是否考虑JPEG图像EXIF参数（旋转，翻转）  
		.build();//创建配置过得DisplayImageOption对象 
		
		ImageLoader.getInstance().displayImage(url, imageView,options,imageLoadingListener);
	}
	
	public void displayImageWithListener(String url, OrgLoginActivity.LogoImageAware imageAware) {  
	    // No options are passed, so the configuration defaults apply and the caller's ImageAware
	    // receives the result.
	    ImageLoader.getInstance().displayImage(url, imageAware); //异步加载图片  
	}  
	
	public void displayDrawableImage(int resId, ImageView imageView) {
		// A resId of 0 gives a null URI here; the same resource also serves as the loading
		// placeholder, and disk caching is off because the image already ships with the app.
		String imageUri = getDrawableUri(resId);
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(resId).cacheInMemory(true)
				.cacheOnDisc(false).build();
		ImageLoader.getInstance().displayImage(imageUri, imageView, options);
	}

	public String getDrawableUri(int resId) {
		if (resId == 0) {
			return null;
		}
		return "drawable://" + resId;
	}
	

	/**
	 * 显示本地图片
	 *
	 * @param url
	 *            SDCARD路径
	 */
	public void displayLocalImage(String url, ImageView imageView, int mipmap_id,
			ImageLoadingListener imageLoadingListener) {
		// A null path stays null through toFileUri and is handed to the loader unchanged.
		String imageUri = toFileUri(url);
		DisplayImageOptions options= new DisplayImageOptions.Builder()
		.showImageOnLoading(mipmap_id)//设置图片下载期间显示的图片  
		.cacheInMemory(true)//设置下载的图片是否缓存在内存中  
		.cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中  
		.bitmapConfig(Bitmap.Config.RGB_565 )//设置图片颜色
		.considerExifParams(true)//是否考虑JPEG图像EXIF参数（旋转，翻转）  
		.build();//创建配置过得DisplayImageOption对象 
		
		ImageLoader.getInstance().displayImage(imageUri, imageView, options, imageLoadingListener);

	}
	

	/**
	 * 显示在线网络图片 - 方法重载,可设置信息
	 * @param url
	 * @param loadbmp_id
	 * @param uribmp_id
	 * @param failbmp_id
	 * @param isCache
	 * @param imageView
	 * @param imageLoadingListener
	 */
	public void displayImageWithOptions(String url,int loadbmp_id,int uribmp_id,int failbmp_id,boolean isCache, ImageView imageView,
			ImageLoadingListener imageLoadingListener) {
		// Unlike displayImage, EXIF orientation is not applied, and isCache switches memory and
		// disk caching together.
		DisplayImageOptions options= new DisplayImageOptions.Builder()
		.showImageOnLoading(loadbmp_id)//设置图片下载期间显示的图片  
		.showImageForEmptyUri(uribmp_id) // URI为空时显示的图片
		.showImageOnFail(failbmp_id) // 加载过程中出现异常，显示图片
		.cacheInMemory(isCache)//设置下载的图片是否缓存在内存中  
		.bitmapConfig(Bitmap.Config.RGB_565 )//设置图片颜色
		.cacheOnDisc(isCache)//设置下载的图片是否缓存在SD卡中  
		.build();//创建配置过得DisplayImageOption对象 
		ImageLoader.getInstance().displayImage(url, imageView, options, imageLoadingListener);
	}

	/**
	 * 初始化ImageLoader
	 */
	public void initImageLoader(Context context) {
		// Six download threads at priority NORM_PRIORITY - 2 = 3, a weak-reference memory cache
		// with a 5% size setting, a disk cache of 50 * 1024 * 1024 = 52,428,800 bytes with files
		// named from the URI hash code, and LIFO order so the most recently requested image loads
		// first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPoolSize(6) 
				.threadPriority(Thread.NORM_PRIORITY - 2)  //设置线程优先级
				.memoryCacheSizePercentage(5)
				.discCacheSize(50 * 1024 * 1024)  
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.LIFO)//用于设置图片的下载与加载顺序
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator()) 
				.imageDownloader(new BaseImageDownloader(context) {
					@Override
					protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
						// Each network URI is rewritten by ServerSetting.route before its stream
						// is opened.
						return super.getStreamFromNetwork(ServerSetting.route(imageUri), extra); // 服务器设置
					}
				})
				.build();
		ImageLoader.getInstance().init(config);
		context.getResources().getDisplayMetrics();
	}
	
     
}
