/*
 * Hosts the free, template and join collage modes as embedded activities inside one FrameLayout
 * through LocalActivityManager. It receives the parallel path and id arrays and the picture count
 * from the picker. When the path extra is missing, it takes the paths from CollageList instead.
 * The mode buttons start the matching embedded activity with those same extras, swap its decor
 * view into the frame and highlight the active button. The header save and share buttons forward
 * their clicks to same-id buttons inside whichever embedded mode is current. Free mode is selected
 * once all listeners are in place.
 */
package com.oppo.jigsaw.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.model.CollageList;
import com.oppo.jigsaw.togetherTemplate.TogetherTemplateActivity;
import com.oppo.jigsaw.togetherfree.TogetherFreeActivity;
import com.oppo.statistics.NearMeStatistics;

import java.util.ArrayList;
import java.util.HashMap;

public class TogetherManagerActivity extends ActivityGroup {

	private Context mContext;
	private LocalActivityManager localActivityManager;
	private FrameLayout frameLayout; // 用来接收切換內容的布局
	private ImageView btn_save, btn_share;
	private Button btn_free, btn_template, btn_join;
	private TextView together_title;
	private ImageButton btn_pre;
	/**
	 * imageIdList and pathList are passed unchanged to every embedded mode.
	 */
	private int[] imageIdList;
	private String[] pathList;
	private int selectPicNum = 0;
	private ViewSwitcher switcher;
	public static TogetherManagerActivity instance;
	/**
	 * Holds the LocalActivityManager id of the mode on screen. It is null until a mode button is
	 * handled, and the save and share forwarding depend on it.
	 */
	private String together_type;
	private String TOGETHER_FREE = "together_free";
	private String TOGETHER_JOIN = "together_join";
	private String TOGETHER_TEMPLATE = "together_template";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_together_manager);
		// Extras are read first, then views are found, then listeners are attached, and only then
		// is the default mode selected, because selecting it goes through the click listener and
		// needs the views.
		initParams();
		findView();
		clickHightLight();
		viewListener();
		setDefaultActivity();
	}

	private void initParams() {
		mContext = this;
		instance = this;
		imageIdList = getIntent().getIntArrayExtra("imageIdList");
		pathList = getIntent().getStringArrayExtra("pathList");
		// If the extra is absent, the count keeps its current value of 0.
		selectPicNum = getIntent().getIntExtra("picNum", selectPicNum);
		if (pathList == null) {
			// Fallback used when no path array was passed: one "path" value is read from each map
			// in CollageList's selected list.
			pathList = getPathList(CollageList.getSelectedList());
		}
	}

	private void findView() {
		localActivityManager = this.getLocalActivityManager();
		frameLayout = (FrameLayout) findViewById(R.id.content);
		together_title = (TextView) findViewById(R.id.together_title);
		btn_pre = (ImageButton) findViewById(R.id.together_btn_pre);
		btn_save = (ImageView) findViewById(R.id.together_btn_save);
		btn_free = (Button) findViewById(R.id.photo_free);
		btn_share = (ImageView) findViewById(R.id.together_btn_share);
		btn_template = (Button) findViewById(R.id.photo_template);
		btn_join = (Button) findViewById(R.id.photo_join);
		switcher = (ViewSwitcher) findViewById(R.id.save_share_buttons);
	}

	private void viewListener() {

		together_title.setOnClickListener(cancelClickListener);
		btn_pre.setOnClickListener(cancelClickListener);
		btn_save.setOnClickListener(saveClickListener);
		btn_template.setOnClickListener(changeClickListener);
		btn_free.setOnClickListener(changeClickListener);
		btn_join.setOnClickListener(changeClickListener);
		btn_share.setOnClickListener(shareClickListener);
		// Advances the ViewSwitcher from its first child to the next.
		switcher.showNext();
	}

	private void setDefaultActivity() {
		// Runs changeClickListener for free mode, so together_type is set before any save or share
		// click.
		btn_free.performClick();
	}

	private String[] getPathList(ArrayList<HashMap<String, String>> selectedList) {
		String[] pathList = new String[selectedList.size()];
		for (int i = 0; i < selectedList.size(); i++) {
			pathList[i] = selectedList.get(i).get("path");
		}
		return pathList;
	}

	private void clickHightLight() {
	}

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The click is forwarded to the view with the same id inside the current embedded
			// activity.
			localActivityManager.getActivity(together_type).findViewById(
					R.id.together_btn_save).performClick();
		}
	};

	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			localActivityManager.getActivity(together_type).findViewById(
					R.id.together_btn_share).performClick();
		}
	};

	private View.OnClickListener changeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("imageIdList", imageIdList);
			intent.putExtra("pathList", pathList);
			intent.putExtra("picNum", selectPicNum);
			// With CLEAR_TOP, an embedded activity already under that id is restarted with these
			// extras instead of being reused as it was.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			switch (v.getId()) {
			case R.id.photo_free:
				together_type = TOGETHER_FREE;
				intent.setClass(mContext, TogetherFreeActivity.class);
				// The frame is cleared so that it only ever holds one embedded mode's decor view.
				frameLayout.removeAllViews();
				frameLayout.addView(localActivityManager.startActivity(
						together_type, intent).getDecorView());
				btn_free.setTextColor(getColor_2(R.color.title_together_down_color));
				btn_template.setTextColor(getColor_2(R.color.title_together_color));
				btn_join.setTextColor(getColor_2(R.color.title_together_color));
				break;
			case R.id.photo_template:
				together_type = TOGETHER_TEMPLATE;
				intent.setClass(mContext, TogetherTemplateActivity.class);
				frameLayout.removeAllViews();
				frameLayout.addView(localActivityManager.startActivity(
						together_type, intent).getDecorView());
				btn_free.setTextColor(getColor_2(R.color.title_together_color));
				btn_template.setTextColor(getColor_2(R.color.title_together_down_color));
				btn_join.setTextColor(getColor_2(R.color.title_together_color));
				break;
			case R.id.photo_join:
				together_type = TOGETHER_JOIN;
				// Join reuses TogetherTemplateActivity under its own id, which keeps it separate
				// from template mode.
				intent.setClass(mContext, TogetherTemplateActivity.class);
				frameLayout.removeAllViews();
				frameLayout.addView(localActivityManager.startActivity(
						together_type, intent).getDecorView());
				// After the embedded activity is started, its photo_join view is clicked so it
				// opens in join layout.
				localActivityManager.getActivity(together_type).findViewById(
						R.id.photo_join).performClick();
				btn_free.setTextColor(getColor_2(R.color.title_together_color));
				btn_template.setTextColor(getColor_2(R.color.title_together_color));
				btn_join.setTextColor(getColor_2(R.color.title_together_down_color));
				break;
			default:
				break;
			}
		}
	};

	private int getColor_2(int color){
		return getResources().getColor(color);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NearMeStatistics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NearMeStatistics.onPause(this);
	}

}
