package indo.com.app.komik.all;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;

import unnamed.am;
import unnamed.au;
import unnamed.av;
import unnamed.bg;

/**
 * Configures the shared au instance once per process, before any activity takes it as imageLoader.
 */
public class SumApplication extends Application {
	
	@TargetApi(9)
	@Override
	public void onCreate() {
		super.onCreate();
		
		Context context = getApplicationContext();
		av config = new av.a(context)
				.a().b()
				.a(new am())
				.c()
				.a(bg.LIFO)
				.d()
				.e();
		au.a().a(config);
	}
	
}
