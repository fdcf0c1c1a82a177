/*
 * Shows a row of up to five user avatars in animLayout and animates newcomers into it one at a
 * time. setArrayList resets the row and fills the five child slots from a list. showPartAnim
 * queues a person, and showPartReal and parterAppear then chain two animator sets per person: the
 * first slides the leading avatars right and moves the fifth slot view to the front, and the
 * second flies it in from the post_count label's horizontal position. animateList holds pending
 * people, displayList everyone shown or queued, and isAnimating keeps a second chain from starting
 * while one runs.
 */
package com.eldania.ishop.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.PostPerson;
import com.eldania.ishop.simple.DefaultAnimListener;

import java.util.ArrayList;
import java.util.List;

public class PostUserView extends FrameLayout {

	/**
	 * The code indexes children 0 to 4 and casts them to SimpleDraweeView, so the inflated row
	 * must hold at least five such children, with child 0 at the large size.
	 */
	private LinearLayout animLayout;
	/**
	 * True from clearHistory until setArrayList finishes; while it is true, showPartAnim ignores
	 * people already in displayList.
	 */
	private boolean loadingUser;

	/**
	 * One set per phase (shift, then fly-in), kept so clearHistory can cancel whichever is
	 * running.
	 */
	private AnimatorSet moveAnimation;
	private AnimatorSet lastAnimation;
	/**
	 * FIFO of people waiting to animate, consumed from index 0 by showPartReal; displayList keeps
	 * everyone added since the last reset and backs contains.
	 */
	private List<PostPerson> animateList;
	private List<PostPerson> displayList;

	private TextView post_count;

	/**
	 * Cleared only when parterAppear ends with an empty queue, or by clearHistory.
	 */
	private boolean isAnimating;

	public PostUserView(@NonNull Context context) {
		this(context, null);
	}

	public PostUserView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PostUserView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Children are translated and scaled beyond their bounds during the animations, so
		// clipping is turned off.
		setClipChildren(false);
		setClipToPadding(false);
		LayoutInflater.from(getContext()).inflate(R.layout.postuserview, this, true);
		post_count=(TextView)findViewById(R.id.post_count);
		animLayout = (LinearLayout) findViewById(R.id.animLayout);
		animateList=new ArrayList<>();
		displayList=new ArrayList<>();
		isAnimating=false;
	}

	public void setCountListener(OnClickListener countListener){
		post_count.setOnClickListener(countListener);
	}

	public void setPostCount(int post,int count){
		// Shown as post/count, e.g. 3 and 10 give 3/10.
		post_count.setText(post+"/"+count);
	}

	public void clearHistory() {
		// Listeners are removed before cancel because cancel also fires onAnimationEnd, which
		// would otherwise reorder views or start the next animation.
		if (moveAnimation != null) {
			moveAnimation.removeAllListeners();
			moveAnimation.cancel();
			moveAnimation = null;
		}
		if (lastAnimation != null) {
			lastAnimation.removeAllListeners();
			lastAnimation.cancel();
			lastAnimation = null;
		}
		int large_size = getResources().getDimensionPixelSize(R.dimen.anim_large_size);
		int small_size = getResources().getDimensionPixelSize(R.dimen.anim_small_size);
		int childCount = animLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = animLayout.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
			// Child 0 large and the rest small matches the state showPartReal leaves after each
			// move.
			lp.width = i == 0 ? large_size : small_size;
			lp.height = i == 0 ? large_size : small_size;
			child.setLayoutParams(lp);
			child.setTranslationX(0);
			child.setTranslationY(0);
			child.setScaleX(1f);
			child.setScaleY(1f);
		}
		animateList.clear();
		displayList.clear();
		isAnimating=false;
		// A bare clearHistory leaves loadingUser true; only setArrayList lowers it.
		loadingUser=true;
	}

	public boolean contains(PostPerson person) {
		return displayList.contains(person);
	}

	public void setArrayList(List<PostPerson> list) {
		clearHistory();
		displayList.addAll(list);
		// Every entry goes into displayList but only the first five get images; e.g. a list of 3
		// fills slots 0–2 and blanks slots 3 and 4 with an empty URI and transparent background.
		int datasize=Math.min(list.size(),5);
		int i;
		for (i = 0; i < datasize; i++) {
			SimpleDraweeView view=(SimpleDraweeView)animLayout.getChildAt(i);
			view.setBackgroundResource(R.drawable.user_shadow_bg);
			ImageHelper.initImageUri(view,list.get(i).photo,240,240);
		}
		for(i=datasize;i<5;i++){
			SimpleDraweeView view=(SimpleDraweeView)animLayout.getChildAt(i);
			view.setBackgroundResource(R.color.transparent);
			ImageHelper.initImageUri(view,"",240,240);
		}
		loadingUser = false;
	}

	public void showPartAnim(PostPerson person) {
		if(loadingUser&&displayList.contains(person))
			return;
		// If an animation is running, the person waits in the queue and parterAppear picks it up
		// when the current one ends.
		animateList.add(person);
		displayList.add(person);
		if(!isAnimating){
			showPartReal();
		}
	}

	private void showPartReal(){
		isAnimating=true;
		// Child 4 is the slot that will receive the new photo; it is hidden at scale 0 while
		// children 0–3 slide right, child 0 shrinking to 0.72.
		final SimpleDraweeView image=(SimpleDraweeView)animLayout.getChildAt(4);
		image.setBackgroundResource(R.drawable.user_shadow_bg);
		image.setScaleX(0);
		image.setScaleY(0);
		final int large_size = getResources().getDimensionPixelSize(R.dimen.anim_large_size);
		final int small_size = getResources().getDimensionPixelSize(R.dimen.anim_small_size);
		int space_size = getResources().getDimensionPixelSize(R.dimen.anim_space_size);
		int duration = 600;
		List<Animator> list = new ArrayList<>();
		View first = animLayout.getChildAt(0);
		Animator scaleX = ObjectAnimator.ofFloat(first, "scaleX", 1, 0.72f).setDuration(duration);
		list.add(scaleX);
		Animator scaleY = ObjectAnimator.ofFloat(first, "scaleY", 1, 0.72f).setDuration(duration);
		list.add(scaleY);
		for (int i = 0; i < 4; i++) {
			View child = animLayout.getChildAt(i);
			// Child 0 moves by large_size minus half the size difference plus space_size, the
			// others by small_size plus space_size; e.g. large 100, small 60, space 10 gives 90
			// for child 0 and 70 for children 1–3.
			Animator animator = ObjectAnimator.ofFloat(child, "translationX", ((i == 0 ? (large_size - (large_size - small_size) / 2) : small_size) + space_size)).setDuration(duration);
			list.add(animator);
		}
		// The person is taken off the queue now, so its URL is fixed before the animation ends.
		final String url = animateList.remove(0).photo;
		moveAnimation = new AnimatorSet();
		moveAnimation.addListener(new DefaultAnimListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
				params.width = large_size;
				params.height = large_size;
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// The finished shift is folded back into layout: children 0–3 become small with no
				// translation or scale, so the row looks the same without the transforms.
				for (int i = 0; i < 4; i++) {
					View child = animLayout.getChildAt(i);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
					params.width = small_size;
					params.height = small_size;
					child.setLayoutParams(params);
					child.setScaleX(1);
					child.setScaleY(1);
					child.setTranslationX(0);
				}
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
				params.width = large_size;
				params.height = large_size;
				// The hidden view is re-inserted at index 0 at the large size with the new photo,
				// so the row still holds five children and the avatar from slot 3 ends in slot 4.
				animLayout.removeViewInLayout(image);
				animLayout.addView(image,0,params);
				ImageHelper.initImageUri(image,url,240,240);
				parterAppear();
			}
		});
		moveAnimation.playTogether(list);
		moveAnimation.start();
	}

	private void parterAppear() {
		// The new child 0 starts at scale 0, offset by the horizontal gap between post_count and
		// the row in window coordinates, then grows to full size and slides back to 0 while rising
		// to translationY -120 and returning.
		View targetView = animLayout.getChildAt(0);
		int[] animLayoutLocation = new int[2];
		int[] postCountLocation = new int[2];
		post_count.getLocationInWindow(postCountLocation);
		animLayout.getLocationInWindow(animLayoutLocation);
		int distance=postCountLocation[0]-animLayoutLocation[0];
		int duration=720;
		ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(targetView,"translationX",distance,0).setDuration(duration);
		ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(targetView,"translationY",0,-120,0).setDuration(duration);
		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(targetView,"scaleX",0,1).setDuration(duration);
		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(targetView,"scaleY",0,1).setDuration(duration);
		lastAnimation = new AnimatorSet();
		lastAnimation.addListener(new DefaultAnimListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Chains the next queued person, so people added mid-animation play in order.
				if (animateList.size() > 0) {
					showPartReal();
				}else{
					isAnimating=false;
				}
			}
		});
		lastAnimation.playTogether(translationXAnim, translationYAnim, scaleXAnim, scaleYAnim);
		lastAnimation.start();
	}
}
