/*
 * Lets the user edit a stored document's metadata and replace its cover. onCreate loads the
 * document by the ID from the launching intent, fills seven text fields and the cover view, then
 * attaches watchers. The watchers copy every edit straight into the in-memory document and set the
 * dirty flag. A cover pick goes through a content chooser with request code 6; the result is
 * decoded after a short delay, encoded as PNG and stored on the document's cover, which sets
 * coverChanged. Save writes through the data cache only when either flag is set, and returns
 * RESULT_OK only when that write gives a non-negative result.
 */
package com.solnolia.droid.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.util.ImageUtils;
import com.solnolia.droid.util.Logger;

/**
 * Activity for editing document properties.
 */
public class EditorActivity extends OverlayActivity {

  /**
   * Holds whatever loadDocument returned. The watchers and the cover handler change it in place,
   * and it is persisted only by the save action.
   */
  YomuDocument document;
  ImageView coverView;

  private EditText authorField;
  private EditText authorFaField;
  private EditText titleField;
  private EditText dateField;
  private EditText publisherField;
  private EditText sourceField;
  private EditText descriptionField;

  /**
   * Set by any text watcher. It starts false because the watchers are attached only after the
   * fields are filled.
   */
  private boolean dirty;
  /**
   * True only after a picked image was encoded and stored on the document cover. An encoding
   * failure resets it to false.
   */
  boolean coverChanged;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_editor);

    // Find EditText fields to populate
    authorField = findViewById(R.id.editor_author);
    authorFaField = findViewById(R.id.editor_author_fa);
    titleField = findViewById(R.id.editor_title);
    dateField = findViewById(R.id.editor_date);
    publisherField = findViewById(R.id.editor_publisher);
    sourceField = findViewById(R.id.editor_source);
    descriptionField = findViewById(R.id.editor_description);
    coverView = findViewById(R.id.editor_cover);

    // With no extras, no document is loaded and no watchers are attached, so save finds a null
    // document and reports nothing.
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {

      // Load document metadata and allow editing
      final long documentID = extras.getLong("EXTRA_DOCUMENT");
      // getLong returns 0 for a missing key, so the positive-ID check also covers a launch without
      // an ID.
      if (documentID > 0L && loadDocument(documentID)) {

        // Use document title for activity
        getActionBar().setTitle(document.getTitle());

        // Fill fields
        authorField.setText(document.getAuthor());
        authorFaField.setText(document.getAuthorFA());
        titleField.setText(document.getTitle());
        dateField.setText(document.getDate());
        publisherField.setText(document.getPublisher());
        sourceField.setText(document.getSource());
        descriptionField.setText(document.getDescription());

        // Show document cover
        final CoverCache cache = new CoverCache(document);
        // The callback sets the bitmap whenever the cache has the cover ready; the fields above
        // are already filled independently.
        cache.fetchDocumentCover(new CoverCache.CoverCallback() {
          @Override
          public final void onCoverReady(Bitmap bitmap) {
            coverView.setImageBitmap(bitmap);
          }
        });

        // Track fields for saving
        authorField.addTextChangedListener(new EditorTextWatcher(authorField));
        authorFaField.addTextChangedListener(new EditorTextWatcher(authorFaField));
        titleField.addTextChangedListener(new EditorTextWatcher(titleField));
        dateField.addTextChangedListener(new EditorTextWatcher(dateField));
        publisherField.addTextChangedListener(new EditorTextWatcher(publisherField));
        sourceField.addTextChangedListener(new EditorTextWatcher(sourceField));
        descriptionField.addTextChangedListener(new EditorTextWatcher(descriptionField));

        // Pick image on cover clicked
        coverView.setOnClickListener(pickImageListener);

        // Explicit reset, so a freshly opened editor counts as unchanged.
        dirty = false;
        coverChanged = false;
      }
    }
  }

  @Override public void onStart() {
    super.onStart();
    Logger.Analytics.trackScreenView("Editor");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    switch (requestCode) {

    // Cover changed
      case 6:
        // A cancelled pick leaves the current cover and both flags untouched.
        if (resultCode == RESULT_OK) {
          final Uri uri = data.getData();

          // Clears the old cover at once, so the view is empty while the new image is prepared.
          coverView.setImageBitmap(null);
          coverView.postInvalidate();

          // Load the picked image after a short delay
          final Handler handler = new Handler();
          // The Handler is bound to the looper of the thread that calls onActivityResult, so the
          // runnable runs there about 120 ms later. This gives the cleared view a chance to redraw
          // first.
          handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
              try {
                final Bitmap bitmap = CoverCache.createCover(uri);
                // A PNG encoding failure keeps coverChanged false, so the cover alone will not
                // trigger a save, but the decoded bitmap is still displayed below.
                try {
                  final byte[] bytes = ImageUtils.bitmapToPngBytes(bitmap);
                  document.getDocumentCover().setImage(bytes);
                  coverChanged = true;

                } catch (Exception e) {
                  Logger.AppLog.logError("EditorActivity", "cover", e);
                  coverChanged = false;
                  showToastFromResource(R.string.message_error);
                }

                // Show whatever was read as the bitmap
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    // A null bitmap from createCover shows an error toast instead of an image.
                    if (bitmap != null) {
                      coverView.setImageBitmap(bitmap);
                      coverView.postInvalidate();
                    } else {
                      showToastFromResource(R.string.message_error);
                    }
                  }
                });

              } catch (Exception e) {
                Logger.AppLog.logError("EditorActivity", "cover", e);
                showToastFromResource(R.string.message_error);
              }
            }
          }, 120L);
        }
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.editor, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // True for the two editor actions; any other item is left to the superclass.
    boolean handled = true;
    switch (item.getItemId()) {

    // Cancel editor
      case R.id.action_cancel:
        finish();
        break;

      // Save editor
      case R.id.action_save:
        try {
          // Starting at -1 means no document, or no edits, leaves the result unset. The caller
          // then receives the default RESULT_CANCELED.
          long result = -1L;
          if (document != null && (dirty || coverChanged)) {
            result = YomuApp.getDataCache().saveDocument(document);
          }
          if (result >= 0L) {
            setResult(RESULT_OK);
          }
        } catch (Exception e) {
          Logger.AppLog.logError("EditorActivity", "save", e);
          setResult(RESULT_CANCELED);
        } finally {
          // Runs in finally, so the editor closes whether the save succeeded, was skipped or
          // threw.
          finish();
        }
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Load document by its database ID.
   */
  private boolean loadDocument(final long documentID) {
    // Returns true only when the loaded document has a positive database ID. Exceptions are logged
    // and give false. The document field is assigned even when its ID is not positive.
    boolean result = false;
    try {
      document = YomuApp.getDataCache().loadDocument(documentID);
      if (document.dbID() > 0L) {
        result = true;
      }
    } catch (Exception e) {
      Logger.AppLog.logError("EditorActivity", "data", e);
    }
    return result;
  }

  /**
   * Listener for gallery select button clicked.
   */
  private View.OnClickListener pickImageListener = new View.OnClickListener() {
    @Override
    public final void onClick(View view) {
      final Resources resources = getResources();
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      final String chooser = resources.getString(R.string.picture_chooser);
      startActivityForResult(Intent.createChooser(intent, chooser), 6);
    }
  };

  /**
   * Listener for text changed.
   */
  private final class EditorTextWatcher implements TextWatcher {
    /**
     * The field's view ID selects which document property afterTextChanged updates.
     */
    private EditText editText;

    public EditorTextWatcher(final EditText textField) {
      editText = textField;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
      // Dispatches on the view ID. Any change, even one that restores the original text, sets
      // dirty, and an unknown ID still sets it.
      final String value = s.toString();
      switch (editText.getId()) {
        case R.id.editor_author:
          document.setAuthor(value);
          break;
        case R.id.editor_author_fa:
          document.setAuthorFA(value);
          break;
        case R.id.editor_title:
          document.setTitle(value);
          break;
        case R.id.editor_date:
          document.setDate(value);
          break;
        case R.id.editor_publisher:
          document.setPublisher(value);
          break;
        case R.id.editor_source:
          document.setSource(value);
          break;
        case R.id.editor_description:
          document.setDescription(value);
          break;
        default:
          break;
      }
      dirty = true;
    }
  }
}
