package net.hockeyapp.android.b;

import net.hockeyapp.android.objects.FeedbackResponse;

/**
 * Both overloads do nothing here, so a subclass overrides only what it needs.
 */
public abstract class a {
  public void a(Boolean result) {
	// should be overriden by subclass
	return;
  }
	
  public void a(FeedbackResponse result) {
	// should be overriden by subclass
	return;
  }
}
