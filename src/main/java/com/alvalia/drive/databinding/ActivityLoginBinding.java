/*
 * Binds the views of the activity_login layout, whose root is a ScrollView, to typed fields for
 * two buttons, two text inputs, a linear progress indicator and two text views. inflate creates
 * the view tree and passes it to bind; bind finds each view by id and throws, naming the id, if
 * any is absent.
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

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and returned typed as ScrollView by getRoot; bind's cast makes a ScrollView root
   * a precondition.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText etIdentifier;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvReset;

  /**
   * Only bind calls this, after every lookup returned a non-null view, so the public fields are
   * never null.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnLogin, @NonNull TextInputEditText etIdentifier,
      @NonNull TextInputEditText etPassword, @NonNull LinearProgressIndicator progress,
      @NonNull TextView tvError, @NonNull TextView tvReset) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLogin = btnLogin;
    this.etIdentifier = etIdentifier;
    this.etPassword = etPassword;
    this.progress = progress;
    this.tvError = tvError;
    this.tvReset = tvReset;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach false, so root is the layout's own top view, then adds it to parent by
   * hand when asked; parent must be non-null in that case or addView throws NullPointerException.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // On the first null lookup, break leaves this block with id still set to that view's id, which
    // the error path below turns into a resource name.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_login;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.et_identifier;
      TextInputEditText etIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (etIdentifier == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      // The progress and tv_error ids are also used by the set-password layout, but each lookup
      // searches only this root's tree, so the layouts do not interfere.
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

      id = R.id.tv_reset;
      TextView tvReset = ViewBindings.findChildViewById(rootView, id);
      if (tvReset == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast throws ClassCastException if the
      // root is not a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, btnBack, btnLogin, etIdentifier,
          etPassword, progress, tvError, tvReset);
    }
    // For example, a tree without tv_reset passes the six earlier lookups, breaks on the last one,
    // and the message ends in tv_reset's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
