/*
 * Binds the counter dialog layout, rooted in a LinearLayout, to typed references for its minus and
 * plus buttons, a chip group and three text views. The inflate overloads build the view tree and
 * hand it to bind. Bind looks up all six children in a fixed order and only then calls the private
 * constructor, so a caller never gets an instance with a null field. Callers reach the widgets
 * through the public final fields and the root through getRoot.
 */
package com.alvalia.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.alvalia.drive.R;

public final class DialogCounterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCounterMinus;

  @NonNull
  public final MaterialButton btnCounterPlus;

  @NonNull
  public final ChipGroup groupCounterChips;

  @NonNull
  public final TextView tvCounterAmount;

  @NonNull
  public final TextView tvCounterPick;

  @NonNull
  public final TextView tvCounterSystem;

  /**
   * Stores views that bind has already checked; it is private so the six-view check in bind cannot
   * be skipped.
   */
  private DialogCounterBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCounterMinus, @NonNull MaterialButton btnCounterPlus,
      @NonNull ChipGroup groupCounterChips, @NonNull TextView tvCounterAmount,
      @NonNull TextView tvCounterPick, @NonNull TextView tvCounterSystem) {
    this.rootView = rootView;
    this.btnCounterMinus = btnCounterMinus;
    this.btnCounterPlus = btnCounterPlus;
    this.groupCounterChips = groupCounterChips;
    this.tvCounterAmount = tvCounterAmount;
    this.tvCounterPick = tvCounterPick;
    this.tvCounterSystem = tvCounterSystem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCounterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no layout params from a parent and is left detached
    // for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCounterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView afterwards still lets the parent shape the root's layout
    // params, while attaching happens only when asked. An attachToParent of true needs a non-null
    // parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_counter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCounterBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Each lookup first writes its ID into id. For example, if group_counter_chips is absent after
    // both buttons were found, the break leaves id at that ID and the message below names it.
    missingId: {
      id = R.id.btn_counter_minus;
      MaterialButton btnCounterMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnCounterMinus == null) {
        break missingId;
      }

      id = R.id.btn_counter_plus;
      MaterialButton btnCounterPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnCounterPlus == null) {
        break missingId;
      }

      id = R.id.group_counter_chips;
      ChipGroup groupCounterChips = ViewBindings.findChildViewById(rootView, id);
      if (groupCounterChips == null) {
        break missingId;
      }

      id = R.id.tv_counter_amount;
      TextView tvCounterAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvCounterAmount == null) {
        break missingId;
      }

      id = R.id.tv_counter_pick;
      TextView tvCounterPick = ViewBindings.findChildViewById(rootView, id);
      if (tvCounterPick == null) {
        break missingId;
      }

      id = R.id.tv_counter_system;
      TextView tvCounterSystem = ViewBindings.findChildViewById(rootView, id);
      if (tvCounterSystem == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new DialogCounterBinding((LinearLayout) rootView, btnCounterMinus, btnCounterPlus,
          groupCounterChips, tvCounterAmount, tvCounterPick, tvCounterSystem);
    }
    // getResourceName turns the numeric ID into its package:type/entry form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
