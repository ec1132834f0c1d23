/*
 * Sets up the image loader once per process with a 50 MiB disk cache, MD5-named cache files,
 * newest-first queueing and below-normal thread priority.
 */
package indo.com.app.komik.all;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Configures the shared ImageLoader instance once per process, before any activity takes it as
 * imageLoader.
 */
public class SumApplication extends Application {
	
	@TargetApi(9)
	@Override
	public void onCreate() {
		super.onCreate();
		
		Context context = getApplicationContext();
		// 50 * 1024 * 1024 is 52,428,800 bytes; LIFO serves the newest display requests first, and
		// NORM_PRIORITY - 2 is priority 3.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}
	
}
