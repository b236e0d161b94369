/*
 * Holds typed references to the views of the sheet_order layout so callers reach them as fields
 * instead of repeated id lookups. A caller gets an instance from inflate, which inflates the
 * layout and passes its root to bind, or calls bind directly on a view that is already inflated.
 * bind looks up each required child by id in a fixed order, and only when every one is found does
 * it call the private constructor, which stores them once in final fields. The root must be a
 * ScrollView, and getRoot hands that same object back.
 */
package com.alvalia.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.alvalia.drive.R;

public final class SheetOrderBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which the ViewBinding interface requires. Its type
   * matches the cast in bind, so a layout whose top element is not a ScrollView fails there with a
   * ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is final and assigned only in the constructor. bind reaches the
   * constructor only after every lookup returned a non-null view, so callers can use any field
   * without a null check.
   */
  @NonNull
  public final MaterialButton btnOfferMinus;

  @NonNull
  public final MaterialButton btnOfferPlus;

  @NonNull
  public final MaterialButton btnOrder;

  @NonNull
  public final Chip chipAutre;

  @NonNull
  public final Chip chipColis;

  @NonNull
  public final Chip chipCourse;

  @NonNull
  public final Chip chipLivraison;

  @NonNull
  public final ChipGroup chipService;

  @NonNull
  public final Chip chipVehAny;

  @NonNull
  public final Chip chipVehMoto;

  @NonNull
  public final Chip chipVehTaxi;

  @NonNull
  public final ChipGroup chipVehicle;

  /**
   * etDest and etPickup are typed MaterialAutoCompleteTextView, unlike the TextInputEditText
   * fields. If the layout declares a different class under one of these ids, the typed assignment
   * in bind throws ClassCastException rather than reporting a missing view.
   */
  @NonNull
  public final MaterialAutoCompleteTextView etDest;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etNote;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final MaterialAutoCompleteTextView etPickup;

  @NonNull
  public final ImageView imgDriver;

  @NonNull
  public final LinearLayout rowOffer;

  @NonNull
  public final TextInputLayout tilPickup;

  @NonNull
  public final TextView tvDriverDistance;

  @NonNull
  public final TextView tvDriverMeta;

  @NonNull
  public final TextView tvDriverName;

  @NonNull
  public final TextView tvOffer;

  @NonNull
  public final TextView tvOfferHint;

  @NonNull
  public final TextView tvOrderError;

  @NonNull
  public final TextView tvOrderPickup;

  @NonNull
  public final TextView tvOrderPrice;

  @NonNull
  public final TextView tvOrderTotal;

  /**
   * Private, so instances come only from bind, which passes views already checked for null. The
   * argument order must match the call in bind exactly, because neighbours often share a type,
   * such as the nine TextView or seven Chip arguments, and a swap would still compile.
   */
  private SheetOrderBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnOfferMinus,
      @NonNull MaterialButton btnOfferPlus, @NonNull MaterialButton btnOrder,
      @NonNull Chip chipAutre, @NonNull Chip chipColis, @NonNull Chip chipCourse,
      @NonNull Chip chipLivraison, @NonNull ChipGroup chipService, @NonNull Chip chipVehAny,
      @NonNull Chip chipVehMoto, @NonNull Chip chipVehTaxi, @NonNull ChipGroup chipVehicle,
      @NonNull MaterialAutoCompleteTextView etDest, @NonNull TextInputEditText etName,
      @NonNull TextInputEditText etNote, @NonNull TextInputEditText etPhone,
      @NonNull MaterialAutoCompleteTextView etPickup, @NonNull ImageView imgDriver,
      @NonNull LinearLayout rowOffer, @NonNull TextInputLayout tilPickup,
      @NonNull TextView tvDriverDistance, @NonNull TextView tvDriverMeta,
      @NonNull TextView tvDriverName, @NonNull TextView tvOffer, @NonNull TextView tvOfferHint,
      @NonNull TextView tvOrderError, @NonNull TextView tvOrderPickup,
      @NonNull TextView tvOrderPrice, @NonNull TextView tvOrderTotal) {
    this.rootView = rootView;
    this.btnOfferMinus = btnOfferMinus;
    this.btnOfferPlus = btnOfferPlus;
    this.btnOrder = btnOrder;
    this.chipAutre = chipAutre;
    this.chipColis = chipColis;
    this.chipCourse = chipCourse;
    this.chipLivraison = chipLivraison;
    this.chipService = chipService;
    this.chipVehAny = chipVehAny;
    this.chipVehMoto = chipVehMoto;
    this.chipVehTaxi = chipVehTaxi;
    this.chipVehicle = chipVehicle;
    this.etDest = etDest;
    this.etName = etName;
    this.etNote = etNote;
    this.etPhone = etPhone;
    this.etPickup = etPickup;
    this.imgDriver = imgDriver;
    this.rowOffer = rowOffer;
    this.tilPickup = tilPickup;
    this.tvDriverDistance = tvDriverDistance;
    this.tvDriverMeta = tvDriverMeta;
    this.tvDriverName = tvDriverName;
    this.tvOffer = tvOffer;
    this.tvOfferHint = tvOfferHint;
    this.tvOrderError = tvOrderError;
    this.tvOrderPickup = tvOrderPickup;
    this.tvOrderPrice = tvOrderPrice;
    this.tvOrderTotal = tvOrderTotal;
  }

  /**
   * Returns the ScrollView stored at construction, so whatever the caller does with it affects the
   * same view tree that the fields point into.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the layout is inflated without a parent's layout parameters and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching and adds the root afterwards. The parent still
    // supplies layout parameters, and the view handed to bind is the inflated layout itself, not
    // the parent that LayoutInflater returns when it attaches.
    View root = inflater.inflate(R.layout.sheet_order, parent, false);
    // A true flag requires a non-null parent; with a null parent the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks every required view before building anything, so a layout that matches only in part
   * never yields a binding with null fields. For example, if both btn_order and tv_offer are
   * absent, btn_order is reported, because it is looked up first.
   */
  @NonNull
  public static SheetOrderBinding bind(@NonNull View rootView) {
    // Every view is required; the first one not found leaves the block with its id.
    int id;
    // The label only marks an exit point. Each break carries control past the block with id still
    // holding the id just tried, while a complete pass returns from inside the block and never
    // reaches the code after it.
    missingId: {
      id = R.id.btn_offer_minus;
      MaterialButton btnOfferMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnOfferMinus == null) {
        break missingId;
      }

      id = R.id.btn_offer_plus;
      MaterialButton btnOfferPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnOfferPlus == null) {
        break missingId;
      }

      id = R.id.btn_order;
      MaterialButton btnOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnOrder == null) {
        break missingId;
      }

      id = R.id.chip_autre;
      Chip chipAutre = ViewBindings.findChildViewById(rootView, id);
      if (chipAutre == null) {
        break missingId;
      }

      id = R.id.chip_colis;
      Chip chipColis = ViewBindings.findChildViewById(rootView, id);
      if (chipColis == null) {
        break missingId;
      }

      id = R.id.chip_course;
      Chip chipCourse = ViewBindings.findChildViewById(rootView, id);
      if (chipCourse == null) {
        break missingId;
      }

      id = R.id.chip_livraison;
      Chip chipLivraison = ViewBindings.findChildViewById(rootView, id);
      if (chipLivraison == null) {
        break missingId;
      }

      id = R.id.chip_service;
      ChipGroup chipService = ViewBindings.findChildViewById(rootView, id);
      if (chipService == null) {
        break missingId;
      }

      id = R.id.chip_veh_any;
      Chip chipVehAny = ViewBindings.findChildViewById(rootView, id);
      if (chipVehAny == null) {
        break missingId;
      }

      id = R.id.chip_veh_moto;
      Chip chipVehMoto = ViewBindings.findChildViewById(rootView, id);
      if (chipVehMoto == null) {
        break missingId;
      }

      id = R.id.chip_veh_taxi;
      Chip chipVehTaxi = ViewBindings.findChildViewById(rootView, id);
      if (chipVehTaxi == null) {
        break missingId;
      }

      id = R.id.chip_vehicle;
      ChipGroup chipVehicle = ViewBindings.findChildViewById(rootView, id);
      if (chipVehicle == null) {
        break missingId;
      }

      id = R.id.et_dest;
      MaterialAutoCompleteTextView etDest = ViewBindings.findChildViewById(rootView, id);
      if (etDest == null) {
        break missingId;
      }

      id = R.id.et_name;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_note;
      TextInputEditText etNote = ViewBindings.findChildViewById(rootView, id);
      if (etNote == null) {
        break missingId;
      }

      id = R.id.et_phone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.et_pickup;
      MaterialAutoCompleteTextView etPickup = ViewBindings.findChildViewById(rootView, id);
      if (etPickup == null) {
        break missingId;
      }

      id = R.id.img_driver;
      ImageView imgDriver = ViewBindings.findChildViewById(rootView, id);
      if (imgDriver == null) {
        break missingId;
      }

      id = R.id.row_offer;
      LinearLayout rowOffer = ViewBindings.findChildViewById(rootView, id);
      if (rowOffer == null) {
        break missingId;
      }

      id = R.id.til_pickup;
      TextInputLayout tilPickup = ViewBindings.findChildViewById(rootView, id);
      if (tilPickup == null) {
        break missingId;
      }

      id = R.id.tv_driver_distance;
      TextView tvDriverDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverDistance == null) {
        break missingId;
      }

      id = R.id.tv_driver_meta;
      TextView tvDriverMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverMeta == null) {
        break missingId;
      }

      id = R.id.tv_driver_name;
      TextView tvDriverName = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverName == null) {
        break missingId;
      }

      id = R.id.tv_offer;
      TextView tvOffer = ViewBindings.findChildViewById(rootView, id);
      if (tvOffer == null) {
        break missingId;
      }

      id = R.id.tv_offer_hint;
      TextView tvOfferHint = ViewBindings.findChildViewById(rootView, id);
      if (tvOfferHint == null) {
        break missingId;
      }

      id = R.id.tv_order_error;
      TextView tvOrderError = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderError == null) {
        break missingId;
      }

      id = R.id.tv_order_pickup;
      TextView tvOrderPickup = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderPickup == null) {
        break missingId;
      }

      id = R.id.tv_order_price;
      TextView tvOrderPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderPrice == null) {
        break missingId;
      }

      id = R.id.tv_order_total;
      TextView tvOrderTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderTotal == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ScrollView. It runs only after all lookups
      // succeed, so a missing child view is reported before any type mismatch of the root.
      return new SheetOrderBinding((ScrollView) rootView, btnOfferMinus, btnOfferPlus, btnOrder,
          chipAutre, chipColis, chipCourse, chipLivraison, chipService, chipVehAny, chipVehMoto,
          chipVehTaxi, chipVehicle, etDest, etName, etNote, etPhone, etPickup, imgDriver, rowOffer,
          tilPickup, tvDriverDistance, tvDriverMeta, tvDriverName, tvOffer, tvOfferHint,
          tvOrderError, tvOrderPickup, tvOrderPrice, tvOrderTotal);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/btn_order,
    // so the message points at the exact missing element. The local String reuses the label's
    // name, which Java allows because labels and variables live in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // This NullPointerException signals a layout that lacks a required id rather than a null
    // argument. The message reads "Missing required view with ID:" followed by that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
