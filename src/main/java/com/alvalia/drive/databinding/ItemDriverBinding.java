/*
 * Binds the item_driver row layout, rooted in a LinearLayout, to typed references for an image and
 * five text views. Inflate builds the row and passes it to bind, which resolves the six children
 * and returns a binding only when every one is present. Bind can also be called directly on a row
 * view that was inflated elsewhere, as long as that view has the same children and root type.
 */
package com.alvalia.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alvalia.drive.R;

public final class ItemDriverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgRow;

  @NonNull
  public final TextView tvRowDist;

  @NonNull
  public final TextView tvRowFee;

  @NonNull
  public final TextView tvRowState;

  @NonNull
  public final TextView tvRowSub;

  @NonNull
  public final TextView tvRowTitle;

  /**
   * Keeps the views found by bind; because it is private, no caller outside this class can
   * construct a binding with unchecked views.
   */
  private ItemDriverBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgRow,
      @NonNull TextView tvRowDist, @NonNull TextView tvRowFee, @NonNull TextView tvRowState,
      @NonNull TextView tvRowSub, @NonNull TextView tvRowTitle) {
    this.rootView = rootView;
    this.imgRow = imgRow;
    this.tvRowDist = tvRowDist;
    this.tvRowFee = tvRowFee;
    this.tvRowState = tvRowState;
    this.tvRowSub = tvRowSub;
    this.tvRowTitle = tvRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDriverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDriverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only shapes the root's layout params here. The row is attached through
    // addView only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_driver, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDriverBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Each step stores the ID before looking it up, so a break leaves id naming the view that was
    // not found. For example, a missing tv_row_fee stops the search after img_row and tv_row_dist.
    missingId: {
      id = R.id.img_row;
      ImageView imgRow = ViewBindings.findChildViewById(rootView, id);
      if (imgRow == null) {
        break missingId;
      }

      id = R.id.tv_row_dist;
      TextView tvRowDist = ViewBindings.findChildViewById(rootView, id);
      if (tvRowDist == null) {
        break missingId;
      }

      id = R.id.tv_row_fee;
      TextView tvRowFee = ViewBindings.findChildViewById(rootView, id);
      if (tvRowFee == null) {
        break missingId;
      }

      id = R.id.tv_row_state;
      TextView tvRowState = ViewBindings.findChildViewById(rootView, id);
      if (tvRowState == null) {
        break missingId;
      }

      id = R.id.tv_row_sub;
      TextView tvRowSub = ViewBindings.findChildViewById(rootView, id);
      if (tvRowSub == null) {
        break missingId;
      }

      id = R.id.tv_row_title;
      TextView tvRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRowTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException.
      return new ItemDriverBinding((LinearLayout) rootView, imgRow, tvRowDist, tvRowFee, tvRowState,
          tvRowSub, tvRowTitle);
    }
    // The resource name, not the raw integer, goes into the exception message so the missing row
    // view can be identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
