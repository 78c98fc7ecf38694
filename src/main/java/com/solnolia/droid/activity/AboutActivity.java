/*
 * Builds an About screen with three actions: tapping the logo opens the site link, the recommend
 * button copies a promo image into the cache location and offers a share chooser, and the feedback
 * button shows a dialog fragment. The dialog has two choices, and each opens an email chooser. Its
 * message body comes from the static appendDeviceInfo helper, so device details go with feedback
 * and bug reports. An analytics event is logged for each action, and a screen view on every start.
 */
package com.solnolia.droid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.preferences.ExternalStorage;
import com.solnolia.droid.preferences.PurchasePreferences;
import com.solnolia.droid.util.DeviceUtils;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.Logger;

import java.io.File;
import java.util.Locale;

/**
 * Informational activity about Yomu.
 */
public class AboutActivity extends OverlayActivity {

  /**
   * Sets the layout, then wires the three click listeners. No state is kept in fields; each
   * listener reads what it needs from resources when it is clicked.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    final Resources resources = getResources();

    // Tapping on the logo opens the website
    final ImageButton logo = findViewById(R.id.about_logo);
    logo.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View view) {
        Logger.Analytics.trackEvent("About", "Site");
        final String url = getResources().getString(R.string.link_site);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
      }
    });

    // Show the current Yomu version
    final String format =
        resources.getString(PurchasePreferences.isPro() ? R.string.about_version_pro : R.string.about_version);
    // Concatenating with the empty string turns any value, including null, into text, so a null
    // version name shows as "null" instead of throwing.
    final String version = "" + DeviceUtils.getVersionName();
    TextView versionField = findViewById(R.id.about_version);
    // The format string is chosen by pro status and receives the version. Locale.US keeps the
    // formatting independent of the device language.
    versionField.setText(String.format(Locale.US, format, version));

    // Recommend button opens apps that respond to ACTION_SEND intent
    final Button recommendButton = findViewById(R.id.about_recommend);
    recommendButton.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View view) {
        // Recommend Yomu via email or other sharing app
        Logger.Analytics.trackEvent("About", "Recommend");
        try {
          // The promo image always goes to the same cache file name, so each tap overwrites the
          // earlier copy. If copyPromoResource reports false, nothing is shared and no message is
          // shown.
          File cacheFile = ExternalStorage.fileIn(ExternalStorage.StorageLocation.CACHE, "yomu.png");
          if (FileUtils.copyPromoResource(cacheFile)) {
            String subject = getResources().getString(R.string.recommend_subject);
            // The recommend message resource is a format string that receives the site link.
            String message = String.format(Locale.US, getResources().getString(R.string.recommend_message),
                getResources().getString(R.string.link_site));
            Uri uri = Uri.fromFile(cacheFile);

            Intent intent = new Intent(Intent.ACTION_SEND);
            // The chooser lists apps that accept plain-text sends. The subject and message travel
            // as text extras, and the cached image is attached as a file URI stream.
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            final String chooser = getResources().getString(R.string.recommend_chooser);
            startActivity(Intent.createChooser(intent, chooser));
          }
        } catch (Exception e) {
          // Any failure in the storage lookup, the copy or the launch is logged and swallowed, so
          // the button then does nothing visible.
          Logger.AppLog.logError("AboutActivity", "recommend", e);
        }
      }
    });

    // Feedback button opens the feedback dialog
    final Button feedbackButton = findViewById(R.id.about_feedback);
    feedbackButton.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View view) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Putting the transaction on the back stack lets Back close the dialog by popping it.
        // show() adds the fragment under the given tag and commits the transaction.
        ft.addToBackStack(null);
        DialogFragment dialog = new FeedbackDialog();
        dialog.show(ft, "dialog_feedback");
      }
    });
  }

  /**
   * Runs on every start, so returning to this screen logs another screen view.
   */
  @Override public void onStart() {
    super.onStart();
    Logger.Analytics.trackScreenView("About");
  }

  /**
   * Helper to append data about the current device to a message.
   * @param message the message
   * @return the message, with extra information appended to it
   */
  private static String appendDeviceInfo(final String message) {
    // Starts from the given text and appends a block framed by "---" lines: a blank line,
    // "Android", the release with the default locale, the model and the manufacturer, then a
    // closing "---" and a blank line. For message "Hi" the output begins "Hi", two line separators
    // and "---". For an empty message it begins with the two separators, leaving room for the user
    // to type above the block.
    StringBuilder sb = new StringBuilder(message);
    sb.append(System.getProperty("line.separator") + System.getProperty("line.separator") + "---"
        + System.getProperty("line.separator"));
    sb.append("Android" + System.getProperty("line.separator"));
    sb.append("Version: " + Build.VERSION.RELEASE + " (" + Locale.getDefault().toString() + ")"
        + System.getProperty("line.separator"));
    sb.append("Model: " + Build.MODEL + System.getProperty("line.separator"));
    sb.append("Manufacturer: " + Build.MANUFACTURER + System.getProperty("line.separator"));
    sb.append("---" + System.getProperty("line.separator") + System.getProperty("line.separator"));
    return sb.toString();
  }

  /**
   * Feedback options.
   */
  public static final class FeedbackDialog extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
      // Wrapping the host activity applies the app's alert style to this dialog only.
      final Context context = new ContextThemeWrapper(getActivity(), R.style.YomuAlertDialog);
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(R.string.dialog_feedback);
      // A checked index of -1 preselects no item. A tap on any item acts at once; there is no
      // confirm button.
      builder.setSingleChoiceItems(R.array.feedback_types, -1, new DialogInterface.OnClickListener() {
        @Override public final void onClick(DialogInterface dialog, int which) {
          // The cast requires that this fragment is only hosted by AboutActivity.
          AboutActivity activity = (AboutActivity) getActivity();
          switch (which) {

          // Send feedback
            case 0: {
              // Feedback mail: the subject format receives the version name, and the body holds
              // only the device block.
              Logger.Analytics.trackEvent("About", "Feedback", "email");
              final Resources resources = activity.getResources();
              activity.startActivity(Intent.createChooser(
                  DeviceUtils.createEmailIntent(resources.getString(R.string.email_yomu),
                      String.format(Locale.US, resources.getString(R.string.feedback_email_subject),
                          DeviceUtils.getVersionName()), appendDeviceInfo("")),
                  resources.getString(R.string.feedback_email)));
              break;
            }

          // Report bug
            case 1: {
              // Bug mail: the body starts with the bug template text, followed by the device
              // block.
              Logger.Analytics.trackEvent("About", "Feedback", "bug");
              final Resources resources = activity.getResources();
              activity.startActivity(Intent.createChooser(
                  DeviceUtils.createEmailIntent(resources.getString(R.string.email_yomu),
                      String.format(Locale.US, resources.getString(R.string.feedback_bug_subject),
                          DeviceUtils.getVersionName()), appendDeviceInfo(resources
                          .getString(R.string.feedback_bug_message))), resources
                      .getString(R.string.feedback_bug)));
              break;
            }

            // Any other index launches nothing but still reaches the dismiss below.
            default:
              break;
          }
          // Dismisses after whichever chooser was started, so the dialog is gone when the user
          // returns.
          dialog.dismiss();
        }
      });
      builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        @Override public final void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      return builder.create();
    }
  }
}
