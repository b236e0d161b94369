/*
 * Binds the welcome layout, whose root is a LinearLayout, to typed references for its two buttons.
 * Both inflate overloads build a fresh view tree and pass it to bind. Bind resolves the buttons by
 * ID and is the only caller of the private constructor, so every instance holds non-null children.
 */
package com.alvalia.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.alvalia.drive.R;

public final class ActivityWelcomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClient;

  @NonNull
  public final MaterialButton btnDriver;

  private ActivityWelcomeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnClient,
      @NonNull MaterialButton btnDriver) {
    this.rootView = rootView;
    this.btnClient = btnClient;
    this.btnDriver = btnDriver;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so a given parent only supplies the root's layout
    // params, and addView below attaches the root only on request. If attachToParent is true,
    // parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Any failed lookup breaks to the error path with id still set to the ID it was looking for.
    // Reaching the return means both buttons were found.
    missingId: {
      id = R.id.btn_client;
      MaterialButton btnClient = ViewBindings.findChildViewById(rootView, id);
      if (btnClient == null) {
        break missingId;
      }

      id = R.id.btn_driver;
      MaterialButton btnDriver = ViewBindings.findChildViewById(rootView, id);
      if (btnDriver == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityWelcomeBinding((LinearLayout) rootView, btnClient, btnDriver);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
