/*
 * Measures AspectRatioImageView under several fit modes and measure specs. It also checks that the
 * list drops its adapter when the screen is destroyed, and that the app's Glide setup prefers
 * ARGB_8888. view builds the image view from an attribute set around a 100x50 drawable; with
 * ratios given it sizes relative to an ancestor whose id is recycler. size measures a view and
 * reports it as WxH.
 */
package com.valsavel.umamkhoir;

import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The app's own views and its Glide configuration. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private static final int W300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
	/**
	 * An upper bound of 1000, loose enough that it never caps the results below.
	 */
	private static final int ANY = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

	/** A view holding a 100x50 drawable. */
	private static AspectRatioImageView view(String fit, String widthRatio, String heightRatio) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fit);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.relativeTo, "@id/recycler")
					.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String size(View view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageView() {
		// A width fit keeps the 2:1 drawable ratio: 300 wide gives 150 tall. A height fit of 200
		// gives 400 wide, within the 1000 bound.
		assertEquals("300x150", size(view("width", null, null), W300, ANY));
		assertEquals("400x200", size(view("height", null, null), ANY, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY)));
		// With both dimensions offered at 300, the width decides and the height shrinks to 150.
		assertEquals("300x150", size(view("width|height", null, null), W300, W300));
		// A scrolling parent leaves the height unspecified.
		assertEquals("300x150", size(view("width|height", null, null), W300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		AspectRatioImageView capped = view("width|height", "0.5", "0.1");
		parent.addView(capped);
		// The ancestor is 400x400, so the caps are 0.5 × 400 = 200 wide and 0.1 × 400 = 40 tall.
		// The 40 height is the tighter cap, and 2:1 gives 80x40.
		assertEquals("80x40", size(capped, W300, W300));
		parent.removeView(capped);
		AspectRatioImageView cappedWidth = view("width", "0.5", "1");
		parent.addView(cappedWidth);
		// The width is capped at 0.5 × 400 = 200 instead of 300, so the result is 200x100.
		assertEquals("200x100", size(cappedWidth, W300, ANY));
		parent.removeView(cappedWidth);
		AspectRatioImageView cappedHeight = view("height", "1", "0.25");
		parent.addView(cappedHeight);
		// The height is capped at 0.25 × 400 = 100 instead of 200, and the width follows at 200.
		assertEquals("200x100", size(cappedHeight, ANY, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY)));
	}

	@Test
	public void listDropsAdapterWithWindow() throws Exception {
		Host.bindServices();
		ActivityController<Audio519517> controller = Robolectric.buildActivity(Audio519517.class).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}

	@Test
	public void glideTakesConfiguration() throws Exception {
		// getDecodeFormat is not public, so it is reached through reflection.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
