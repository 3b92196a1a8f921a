/*
 * Supplies the pages of an intro pager, one per drawable in pageImages, each an image inside a
 * view inflated from the pager_item layout.
 */
package com.ixtatix.instantphr.iphr.adapter2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ca.mywellnessfile.phr.R;

public class IntroPagerAdapter extends PagerAdapter{

	public static int[] pageImages = { R.drawable.first, R.drawable.second, R.drawable.third };
	
	Context context;
	LayoutInflater inflater;
	
	public IntroPagerAdapter(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return pageImages.length;
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		// The view returned by instantiateItem is itself the key object, so identity decides. The
		// casts here and in destroyItem require pager_item's root to be a LinearLayout.
		return v == ((LinearLayout) o);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View itemView = inflater.inflate(R.layout.pager_item, container, false);
		
		ImageView imageview = (ImageView) itemView.findViewById(R.id.imageView);
		imageview.setImageResource(pageImages[position]);
		
		// The adapter must add the page to the container itself before returning it, and
		// destroyItem removes that same view.
		container.addView(itemView);
		
		return itemView;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((LinearLayout) object);
	}
	
}
