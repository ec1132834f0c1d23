/*
 * Only touch interception is overridden. The pager's own check runs as usual, and when it throws
 * IllegalArgumentException the trace is printed and false is returned.
 */
package indo.com.app.komik.all.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of story.xml. A PhotoView zoomed inside a ViewPager can make the pager's touch
 * handling throw IllegalArgumentException (pointer index out of range); that event is dropped.
 */
public class MyViewPager extends ViewPager {
	
	public MyViewPager(Context context) {
		super(context);
	}
	
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			// False means the pager does not take the gesture, so it stays with the child view.
			return false;
		}
	}
}
