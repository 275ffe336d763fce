/*
 * Builds a five-tab strip whose tabs show only icons, backed by a pager of five fragments, and
 * keeps the two in step. The tab host and the pager list the same fragment classes in the same
 * order, so a tab index and a page index always name the same fragment. Choosing a tab moves the
 * pager through onTabChanged. Swiping a page selects the tab in onPageSelected and reports the
 * position to the host activity through Communicator. The selected tab tag is saved in the state
 * bundle and restored once both views exist.
 */
package com.gallatro.gpstracker.smiley;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.gallatro.gpstracker.R;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TabsViewPagerFragmentActivity extends Fragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	Communicator comm;	
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	private PagerAdapter  mPagerAdapter;

	/**
	 * Factory that stores num under the argument key "index", which setArguments keeps across
	 * re-creation of the fragment.
	 */
	public static TabsViewPagerFragmentActivity newInstance(int num) {
		TabsViewPagerFragmentActivity f = new TabsViewPagerFragmentActivity();
		// Supply num input as an argument. 
		Bundle args = new Bundle();
		args.putInt("index", num);
		f.setArguments(args);
		return f;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes instead of rebuilding it.
		setRetainInstance(true);
		initialiseTabHost(savedInstanceState);
		intialiseViewPager();
		// Restoring runs only after both views exist, because setCurrentTabByTag can fire
		// onTabChanged, which calls mViewPager.setCurrentItem.
		if (savedInstanceState != null) {	
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tabs_smiley, container, false);
		return v;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The tag saved here is read back in onActivityCreated under the same key "tab".
		outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
		super.onSaveInstanceState(outState);
	}

	private void intialiseViewPager() {

		List<Fragment> fragments = new Vector<Fragment>();
		// Page order must match the tab order built in initialiseTabHost, since the two sides sync
		// by index.
		fragments.add(Fragment.instantiate(getActivity(), Tab3Fragment.class.getName()));
		fragments.add(Fragment.instantiate(getActivity(), Tab4Fragment.class.getName()));
		fragments.add(Fragment.instantiate(getActivity(), Tab1Fragment.class.getName()));
		fragments.add(Fragment.instantiate(getActivity(), Tab2Fragment.class.getName()));
		fragments.add(Fragment.instantiate(getActivity(), Tab5Fragment.class.getName()));
		// Hosts the pages with the activity's fragment manager, not this fragment's child manager.
		this.mPagerAdapter  = new PagerAdapter(getActivity().getSupportFragmentManager(), fragments);
		this.mViewPager = (ViewPager)getView().findViewById(R.id.viewpager);
		this.mViewPager.setAdapter(this.mPagerAdapter );
		// Page swipes come back through onPageSelected.
		this.mViewPager.setOnPageChangeListener(this);
	}
	private void initialiseTabHost(Bundle args) {
		// Relies on the layout returned by onCreateView; setup() must run before any addTab call.
		mTabHost = (TabHost)getView().findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;
		Context c = getActivity();
		// Each tab shows only an icon view from createTabView; its content comes from TabFactory.
		TabHost.TabSpec spec = this.mTabHost.newTabSpec("Tab3").setIndicator(createTabView(c,R.drawable.smileyselector));
		tabInfo = new TabInfo("Tab3", Tab3Fragment.class, args);
		TabsViewPagerFragmentActivity.AddTab(this, this.mTabHost,spec, tabInfo );
		mapTabInfo.put(tabInfo.tag, tabInfo);

		spec = this.mTabHost.newTabSpec("Tab4").setIndicator(createTabView(c,R.drawable.animalselector));
		tabInfo = new TabInfo("Tab2", Tab4Fragment.class, args);
		TabsViewPagerFragmentActivity.AddTab(this, this.mTabHost,spec, tabInfo );
		mapTabInfo.put(tabInfo.tag, tabInfo);
		
		spec = this.mTabHost.newTabSpec("Tab1").setIndicator(createTabView(c,R.drawable.bellselector));
		tabInfo = new TabInfo("Tab1", Tab1Fragment.class, args);
		TabsViewPagerFragmentActivity.AddTab(this, this.mTabHost,spec, tabInfo );
		mapTabInfo.put(tabInfo.tag, tabInfo);
		
		spec = this.mTabHost.newTabSpec("Tab2").setIndicator(createTabView(c,R.drawable.carselector));
		tabInfo = new TabInfo("Tab2", Tab2Fragment.class, args);
		TabsViewPagerFragmentActivity.AddTab(this, this.mTabHost,spec, tabInfo );
		mapTabInfo.put(tabInfo.tag, tabInfo);
			
		spec = this.mTabHost.newTabSpec("Tab5").setIndicator(createTabView(c,R.drawable.symbolselector));
		tabInfo = new TabInfo("Tab3", Tab5Fragment.class, args);
		TabsViewPagerFragmentActivity.AddTab(this, this.mTabHost,spec, tabInfo );
		mapTabInfo.put(tabInfo.tag, tabInfo);

		// The listener is attached last, so adding the first tab, which selects it, does not call
		// onTabChanged before the pager exists.
		mTabHost.setOnTabChangedListener(this);

	}
	private static void AddTab(TabsViewPagerFragmentActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory());
		tabHost.addTab(tabSpec);
	}
	private static View createTabView(Context context, int tabicon) {
		// Inflated without a parent, so no root layout params apply; the caller attaches it as the
		// tab indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.custom_tab_icon, null,false);
		ImageView im = (ImageView) view.findViewById(R.id.tabIcon);
		im.setImageResource(tabicon);
		return view;
	}

	class TabFactory implements TabHost.TabContentFactory {
		public TabFactory() {
		}
		public View createTabContent(String tag) {
			View v = new View(getActivity());
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
	@Override
	public void onTabChanged(String tag) {
		// The tab index doubles as the page index because both lists share one order.
		int pos = this.mTabHost.getCurrentTab();
		this.mViewPager.setCurrentItem(pos);
	}
	private class TabInfo {
		private String tag;
		/**
		 * Keeps only the tag; the class and bundle passed in are not stored.
		 */
		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
		}
	}

	public void onPageScrollStateChanged(int state) {}
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {}
	public void onPageSelected(int position) {
		this.mTabHost.setCurrentTab(position);
	
		// The host activity must implement Communicator, or this cast throws ClassCastException;
		// it is fetched again on each page change.
		comm = (Communicator) getActivity();
		comm.tabselect(position);
	}

}
