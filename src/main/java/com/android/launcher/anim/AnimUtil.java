/*
 * Builds the view animations used across the launcher: scale, alpha and translate animations, plus
 * AnimationSets that play several of them together for one duration. getInstant creates one shared
 * instance lazily on its first call and returns that instance afterwards. Each builder sets the
 * duration, and most also call startNow before returning the result for the caller to attach with
 * startAnimation.
 */
package com.android.launcher.anim;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimUtil {

	public static AnimUtil mInstance;
	
	public static AnimUtil getInstant(Context context){
		if(mInstance == null){
			mInstance = new AnimUtil();
		}
		return mInstance;
	}
	
	/**
	 * Scales around a pivot given as a fraction of the view's own size, so 0.5f, 0.5f is its
	 * center. The ease-in-ease-out interpolator and the fillAfter flag are applied here.
	 */
	public Animation getScaleAnim(float fromx,float tox,float fromy,float toy,float pivotx,float pivoty,long time,boolean fillAfter){
		ScaleAnimation scaleAnimation=new ScaleAnimation(fromx,tox, fromy, toy, Animation.RELATIVE_TO_SELF, pivotx, Animation.RELATIVE_TO_SELF, pivoty) ;
		scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		scaleAnimation.setDuration(time);
		scaleAnimation.setFillAfter(fillAfter);
		scaleAnimation.startNow();
		return scaleAnimation;
	}
	
	public Animation getScaleApaleAnim(float fromx,float tox,float fromy,float toy,float pivotx,float pivoty,float fromapale,float toapale,long time,boolean fillAfter){
		// false makes each child keep its own interpolator instead of sharing one from the set, so
		// the scale eases while the alpha runs on the default.
		AnimationSet set=new AnimationSet(false);
		set.addAnimation(getScaleAnim(fromx, tox, fromy, toy, pivotx, pivoty, time, fillAfter));
		set.addAnimation(getApaleAnim(fromapale, toapale, time));
		set.setFillAfter(fillAfter);
		set.startNow();
		return set;
	}
	
	/**
	 * Alpha 0 is fully transparent and 1 is opaque. No fillAfter is set, so when used on its own
	 * the view returns to its own alpha at the end.
	 */
	public Animation getApaleAnim(float fromapale,float toapale,long time){
		AlphaAnimation alphaAnimation=new AlphaAnimation(fromapale, toapale);
		alphaAnimation.setDuration(time);
		return alphaAnimation;
	}
	
	/**
	 * The deltas are absolute pixels measured from the view's laid-out position.
	 */
	public Animation getTranAnim(float fromx,float tox,float fromy,float toy,int time){
		TranslateAnimation translateAnimation = new TranslateAnimation(fromx,tox,fromy,toy);
		translateAnimation.setDuration(time);
		translateAnimation.startNow();
		return translateAnimation;
	}
	
	/**
	 * The deltas are multiples of the view's own size, so toy 1 moves the view down by its full
	 * height and -1 moves it up by its full height, as the theme panels use.
	 */
	public Animation getTranAnimForTheme(float fromx,float tox,float fromy,float toy,int time){
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromx, Animation.RELATIVE_TO_SELF, tox,	Animation.RELATIVE_TO_SELF, fromy, Animation.RELATIVE_TO_SELF, toy);
		translateAnimation.setDuration(time);
		translateAnimation.startNow();
		return translateAnimation;
	}
	
	/**
	 * The horizontal delta stays 0 relative to self, while fromx and tox are absolute pixel
	 * offsets on the vertical axis.
	 */
	public Animation getTranAnimTwo(int fromx,int tox,long time){
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, fromx, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, tox);
		translateAnimation.setDuration(time);
		translateAnimation.startNow();
		return translateAnimation;
	}
	
	/**
	 * Combines a center-pivot scale with the vertical move of getTranAnimTwo. The inner scale has
	 * fillAfter false, so only the set's flag decides whether the end state is kept.
	 */
	public Animation getTranScaleAnim(float fromsx,float tosx,float fromsy,float tosy,int fromtx,int totx,long time,boolean fillAfter){
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(getScaleAnim(fromsx, tosx, fromsy, tosy, 0.5f, 0.5f, time, false));
		animationSet.addAnimation(getTranAnimTwo(fromtx, totx, time));
		animationSet.setFillAfter(fillAfter);
		animationSet.startNow();
		return animationSet;
	}
	
	/**
	 * Adds a fade to the scale and move pair of getTranScaleAnim. The set's fill-after is fixed at
	 * false, so whatever fillAfter is passed, the view returns to its start state when the
	 * animation ends.
	 */
	public Animation getTranScaleApaleAnim(float fromsx,float tosx,float fromsy,float tosy,int fromtx,int totx,float fromapale,float toapale,long time,boolean fillAfter){
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(getScaleAnim(fromsx, tosx, fromsy, tosy, 0.5f, 0.5f, time, false));
		animationSet.addAnimation(getTranAnimTwo(fromtx, totx, time));
		animationSet.addAnimation(getApaleAnim(fromapale, toapale, time));
		animationSet.setFillAfter(false);
		animationSet.startNow();
		return animationSet;
	}
	
}
