/*
 * Runs on its own thread after every chapter load, waiting up to five seconds on the activity's
 * sectionsLatch, which applyStyles counts down once the page has been measured. The reveal sits in
 * finally, so a timeout or interruption still shows the page, on the UI thread. For a preference
 * reload it only clears reloading and shows the page. Otherwise it hides the system bars and, 360
 * ms later, restores the page indicator and fades in the navbar, navigator and page together.
 */
package com.solnolia.droid.activity;

import android.os.Handler;
import android.view.View;

import java.util.concurrent.TimeUnit;

final class SectionsAwaiter implements Runnable
{
  final ReaderActivity activity;

  SectionsAwaiter(ReaderActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run() {
    try {
      this.activity.sectionsLatch.await(5L, TimeUnit.SECONDS);
    } catch (Exception e) {
    }
    finally {
      this.activity.runOnUiThread(new Runnable()
      {
        public final void run() {
          if (SectionsAwaiter.this.activity.reloading) {
            SectionsAwaiter.this.activity.reloading = false;
            SectionsAwaiter.this.activity.wrapper.setVisibility(View.VISIBLE);
            SectionsAwaiter.this.activity.container.requestLayout();
          } else {
            SectionsAwaiter.this.activity.setSystemUi(true);
            new Handler().postDelayed(new Runnable()
            {
              public final void run() {
                SectionsAwaiter.this.activity.navigator.setPageHidden(false);
                SectionsAwaiter.this.activity.navigator.refresh();
                SectionsAwaiter.this.activity.navbar.setShown(true, false);
                SectionsAwaiter.this.activity.navbar.setVisibility(View.VISIBLE);
                SectionsAwaiter.this.activity.navbar.setAlpha(1.0F);
                SectionsAwaiter.this.activity.navigator.setVisibility(View.VISIBLE);
                SectionsAwaiter.this.activity.navigator.setAlpha(1.0F);
                SectionsAwaiter.this.activity.wrapper.setVisibility(View.VISIBLE);
                SectionsAwaiter.this.activity.container.requestLayout();
              }
            }
            , 360L);
          }
        }
      });
    }
  }
}
