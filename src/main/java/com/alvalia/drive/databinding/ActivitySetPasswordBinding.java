/*
 * Binds the activity_set_password layout: a ScrollView root holding a button, two text inputs, a
 * linear progress indicator and a text view. inflate creates the tree and hands it to bind, which
 * finds each view by id and builds the binding only if all five exist, otherwise throwing with the
 * missing id's resource name.
 */
package com.alvalia.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.alvalia.drive.R;

public final class ActivitySetPasswordBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final TextInputEditText etConfirm;

  @NonNull
  public final TextInputEditText etNew;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextView tvError;

  /**
   * Only bind calls this, after every lookup returned a non-null view, so none of the public
   * fields is ever null.
   */
  private ActivitySetPasswordBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnSave,
      @NonNull TextInputEditText etConfirm, @NonNull TextInputEditText etNew,
      @NonNull LinearProgressIndicator progress, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.etConfirm = etConfirm;
    this.etNew = etNew;
    this.progress = progress;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached, so root is the layout's own top view, then adds it to parent if asked;
    // attaching needs a non-null parent because addView is called on it.
    View root = inflater.inflate(R.layout.activity_set_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetPasswordBinding bind(@NonNull View rootView) {
    // Assigned before each lookup so that after a break it identifies the view that was missing.
    int id;
    missingId: {
      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_confirm;
      TextInputEditText etConfirm = ViewBindings.findChildViewById(rootView, id);
      if (etConfirm == null) {
        break missingId;
      }

      id = R.id.et_new;
      TextInputEditText etNew = ViewBindings.findChildViewById(rootView, id);
      if (etNew == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // Reached only if all five lookups succeeded; the cast requires the root to be a ScrollView,
      // and the argument order must match the constructor's.
      return new ActivitySetPasswordBinding((ScrollView) rootView, btnSave, etConfirm, etNew,
          progress, tvError);
    }
    // Reached only through a break; for example, a tree without et_new passes the btn_save and
    // et_confirm lookups, stops there and reports et_new's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
