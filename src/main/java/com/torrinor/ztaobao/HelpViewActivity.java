/*
 * Shows a pager of full-screen drawables chosen by the "More" intent extra: four help images for
 * "help", or a single about image with its top bar shown for "about". The adapter inflates one
 * page per image index. The scroll listener closes the activity once the user keeps dragging on
 * the last help page.
 */
package com.torrinor.ztaobao;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpViewActivity extends ZBaseActivity implements View.OnClickListener{
	private ViewPager helpViewpage;
	private Button back;
	private TextView  aboutTV;
	private RelativeLayout title_RL;
	private String page;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_help);
		if(getIntent()!=null){
			page = getIntent().getExtras().getString("More");
		}
		findView();
		// This branch runs after findView hides the top bar, so only the about page makes it
		// visible again.
		if(page.equals("help")){
			imgs=new int[]{R.drawable.help1,R.drawable.help2,R.drawable.help3,R.drawable.help4};
			// img_len holds the last valid index, for example 3 for the four help images.
			img_len = imgs.length-1;
		}else if(page.equals("about")){
			int[] about_imgs = {R.drawable.about};
			imgs=about_imgs;
			img_len = imgs.length -1;
			title_RL.setVisibility(View.VISIBLE);
		}
	}

	int img_len;
	private void findView(){
		helpViewpage = (ViewPager) findViewById(R.id.helpPages);
		helpViewpage.setAdapter(new HelpPageAdapter());
		helpViewpage.setOnPageChangeListener(new helpViewpageChangeLiatener());
		title_RL = (RelativeLayout) findViewById(R.id.about_topbar);
		// The bar starts hidden; only the about branch in onCreate shows it.
		title_RL.setVisibility(View.GONE);
		aboutTV = (TextView) findViewById(R.id.about_name);
		aboutTV.setTypeface(ZTaobaoApplication.tf);
		back = (Button) findViewById(R.id.about_back);
		back.setOnClickListener(this);	
	}
	
	int[] imgs;
	class HelpPageAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// The page count comes straight from imgs, the array chosen in onCreate.
			return imgs.length;
		}
		
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View)object); 
        }
		@Override
		public Object instantiateItem(View container, int position) {
			View pageView = getLayoutInflater().inflate(R.layout.more_help_item, null);
			ImageView helpimges = (ImageView) pageView.findViewById(R.id.helppage_img);
			// The image is set as the view's background from the drawable id at this index.
			helpimges.setBackgroundResource(imgs[position]);
  
            ((ViewPager) container).addView(pageView, 0);  
            return pageView; 
		}
		@Override
		public void finishUpdate(View arg0) {
			
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View arg0) {
			
		}		
	}
	
	class helpViewpageChangeLiatener implements ViewPager.OnPageChangeListener{
		/**
		 * Running total of scroll callbacks made while on the last page; it resets on any other
		 * page.
		 */
		int sum;
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// While the last page is scrolled, sum grows by img_len on each callback. For the four
			// help images, img_len is 3, so sum reaches 24 on the eighth callback, passes the 21
			// threshold, and closes the activity.
			if (arg0==img_len) sum+=arg0;else sum=0;
			// The length check stops the single-image about page from ever closing by scrolling,
			// since its img_len of 0 would never grow sum.
			if(arg0==imgs.length-1&&imgs.length!=1&&sum>img_len*7){
				finish();
			}
		}

		@Override
		public void onPageSelected(int arg0) {
			if(arg0>imgs.length-1&&imgs.length!=1)
				finish();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The back button in the about top bar simply closes the activity.
		case R.id.about_back:finish();break;
		}
	}
}
