/*
 * Binds the reset-password dialog layout, rooted in a ScrollView, to typed references for a phone
 * input field and two text views. Inflate builds the tree and passes it to bind. Bind resolves the
 * three children and constructs the binding only if none is missing.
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

import com.google.android.material.textfield.TextInputEditText;
import com.alvalia.drive.R;

public final class DialogResetPasswordBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvIntro;

  private DialogResetPasswordBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText etPhone, @NonNull TextView tvError, @NonNull TextView tvIntro) {
    this.rootView = rootView;
    this.etPhone = etPhone;
    this.tvError = tvError;
    this.tvIntro = tvIntro;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself never attaches the root; attaching happens only through addView when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_reset_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogResetPasswordBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A null from any lookup breaks out of the block with id left at that lookup's ID, skipping
    // the remaining lookups and the constructor.
    missingId: {
      id = R.id.et_phone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tv_intro;
      TextView tvIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvIntro == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView; otherwise a ClassCastException is
      // thrown.
      return new DialogResetPasswordBinding((ScrollView) rootView, etPhone, tvError, tvIntro);
    }
    // The numeric ID is turned into its resource name so the exception message identifies which
    // view was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
