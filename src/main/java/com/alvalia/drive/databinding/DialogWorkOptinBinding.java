/*
 * Binds the work opt-in dialog layout, rooted in a ScrollView, to typed references for a photo
 * image, a material switch and six text views. Every inflation goes through bind, which resolves
 * the eight children one by one. It builds the binding through the private constructor only when
 * every lookup returned a view. The binding holds nothing but these view references and the root.
 */
package com.alvalia.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.alvalia.drive.R;

public final class DialogWorkOptinBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView imgPhoto;

  @NonNull
  public final MaterialSwitch swWork;

  @NonNull
  public final TextView tvContact;

  @NonNull
  public final TextView tvMetier;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvReason;

  @NonNull
  public final TextView tvState;

  @NonNull
  public final TextView tvZone;

  private DialogWorkOptinBinding(@NonNull ScrollView rootView, @NonNull ImageView imgPhoto,
      @NonNull MaterialSwitch swWork, @NonNull TextView tvContact, @NonNull TextView tvMetier,
      @NonNull TextView tvName, @NonNull TextView tvReason, @NonNull TextView tvState,
      @NonNull TextView tvZone) {
    this.rootView = rootView;
    this.imgPhoto = imgPhoto;
    this.swWork = swWork;
    this.tvContact = tvContact;
    this.tvMetier = tvMetier;
    this.tvName = tvName;
    this.tvReason = tvReason;
    this.tvState = tvState;
    this.tvZone = tvZone;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWorkOptinBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attaching; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWorkOptinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding afterwards lets a given parent supply layout params without
    // the inflater attaching. With attachToParent true, parent must be non-null or addView throws
    // a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_work_optin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWorkOptinBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run in the order below and stop at the first null. For example, if tv_name is
    // missing, img_photo through tv_metier have been found, id is left at tv_name, and the later
    // lookups never run.
    missingId: {
      id = R.id.img_photo;
      ImageView imgPhoto = ViewBindings.findChildViewById(rootView, id);
      if (imgPhoto == null) {
        break missingId;
      }

      id = R.id.sw_work;
      MaterialSwitch swWork = ViewBindings.findChildViewById(rootView, id);
      if (swWork == null) {
        break missingId;
      }

      id = R.id.tv_contact;
      TextView tvContact = ViewBindings.findChildViewById(rootView, id);
      if (tvContact == null) {
        break missingId;
      }

      id = R.id.tv_metier;
      TextView tvMetier = ViewBindings.findChildViewById(rootView, id);
      if (tvMetier == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_reason;
      TextView tvReason = ViewBindings.findChildViewById(rootView, id);
      if (tvReason == null) {
        break missingId;
      }

      id = R.id.tv_state;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      id = R.id.tv_zone;
      TextView tvZone = ViewBindings.findChildViewById(rootView, id);
      if (tvZone == null) {
        break missingId;
      }

      // All eight views were found by now; the cast throws ClassCastException if the root is not a
      // ScrollView.
      return new DialogWorkOptinBinding((ScrollView) rootView, imgPhoto, swWork, tvContact,
          tvMetier, tvName, tvReason, tvState, tvZone);
    }
    // The numeric ID is turned into its package:type/entry resource name so the exception message
    // identifies the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
