/*
 * Copies each animation frame's value to the scroll view as its background colour; the animator
 * must produce Integer values, or the cast throws ClassCastException.
 */
package app.reminder;

import android.animation.ValueAnimator;
import android.widget.ScrollView;

public final class BackgroundColorListener implements ValueAnimator.AnimatorUpdateListener {
   public final ScrollView scrollView;

   public BackgroundColorListener(ScrollView view) {
      this.scrollView = view;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      Object animatedValue = animator.getAnimatedValue();
      int color = (Integer)animatedValue;
      this.scrollView.setBackgroundColor(color);
   }
}
