/*
 * Writes a location fix into an annotation's coordinates and saves the annotation again.
 * ReaderActivity creates one of these for each new annotation when location is enabled and passes
 * it to LocationHelper, which calls onLocation later with the fix.
 */
package com.solnolia.droid.activity;

import android.location.Location;

import com.solnolia.droid.YomuApp;
import com.solnolia.droid.data.model.YomuAnnotation;
import com.solnolia.droid.data.model.YomuAnnotationCoord;
import com.solnolia.droid.util.location.LocationHelper;
import com.solnolia.droid.util.Logger.AppLog;

final class AnnotationLocationCallback extends LocationHelper.LocationCallback
{
  final ReaderActivity activity;
  final YomuAnnotation source;

  AnnotationLocationCallback(ReaderActivity activity, YomuAnnotation annotation)
  {
    this.activity = activity;
    this.source = annotation;
  }

  @Override
  public final void onLocation(Location location) {
    try {
      // The annotation is fetched again by its ident from the open document. If it was deleted
      // before the fix arrived, the lookup yields null and nothing is saved.
      YomuAnnotation annotation = this.activity.document.getAnnotation(this.source.getIdent());
      if (annotation != null) {
        YomuAnnotationCoord coordinates = annotation.getAnnotationCoord();
        coordinates.setAccuracy(location.getAccuracy());
        coordinates.setLatitude(location.getLatitude());
        coordinates.setLongitude(location.getLongitude());
        YomuApp.getDataCache().saveAnnotation(annotation, true);
      }
    } catch (Exception e) {
      AppLog.logError("ReaderActivity", "annotation create", e);
    }
  }
}
