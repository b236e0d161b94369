/*
 * Holds typed references to the views of the client screen layout, so callers reach them without
 * repeated findViewById calls. Instances come from inflate, which builds R.layout.activity_client
 * and passes the root to bind, or from bind directly on a view that is already inflated. bind
 * looks up every required id under the root in a fixed order. It either builds the binding with
 * all of them or throws naming the first id it could not find, so a returned binding never holds a
 * null view. The root itself must be a CoordinatorLayout, which getRoot returns.
 */
package com.alvalia.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.alvalia.drive.R;

import org.maplibre.android.maps.MapView;

/**
 * Warnings are suppressed for the whole class, so lint and compiler notes about any of its members
 * will not surface here.
 */
@SuppressWarnings("all")
public final class ActivityClientBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the view bind received, cast to
   * CoordinatorLayout, not a child found by id.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  /**
   * Each public field is final and set once in the constructor, so it points at the same view
   * object for the life of this binding. A layout change that drops an id makes bind throw, and
   * one that changes a view's class fails with ClassCastException at that lookup, rather than
   * leaving a field null.
   */
  @NonNull
  public final MaterialButton btnCounterAccept;

  @NonNull
  public final MaterialButton btnCounterRefuse;

  @NonNull
  public final MaterialButton btnDriverSpace;

  @NonNull
  public final MaterialButton btnOrderNow;

  @NonNull
  public final MaterialButton btnRadius;

  @NonNull
  public final MaterialButton btnRideAlert;

  @NonNull
  public final MaterialButton btnRideCall;

  @NonNull
  public final MaterialButton btnRideCancel;

  @NonNull
  public final MaterialButton btnRideRaise;

  @NonNull
  public final MaterialButton btnRideShare;

  @NonNull
  public final MaterialButton btnVoice;

  @NonNull
  public final MaterialCardView cardRide;

  @NonNull
  public final LinearLayout cardRideCounter;

  @NonNull
  public final MaterialCardView cardTop;

  /**
   * Typed as plain View, so only View methods such as setVisibility or setBackground are reachable
   * here without a cast.
   */
  @NonNull
  public final View dotStatus;

  @NonNull
  public final FloatingActionButton fabLayers;

  @NonNull
  public final FloatingActionButton fabLocate;

  @NonNull
  public final ShapeableImageView imgLogo;

  @NonNull
  public final ImageView imgRideDriver;

  @NonNull
  public final LinearLayout listDrivers;

  /**
   * This is a MapLibre MapView held only as a reference; the binding forwards no lifecycle calls
   * such as onCreate, onStart or onDestroy to it.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final FrameLayout overlay;

  @NonNull
  public final LinearLayout rowSafety;

  @NonNull
  public final NestedScrollView scrollDrivers;

  @NonNull
  public final LinearLayout sheetDrivers;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvCounterDetail;

  @NonNull
  public final TextView tvCounterTitle;

  @NonNull
  public final TextView tvCounterTtl;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvRideCheck;

  @NonNull
  public final TextView tvRideDistance;

  @NonNull
  public final TextView tvRideEta;

  @NonNull
  public final TextView tvRideFare;

  @NonNull
  public final TextView tvRideInfo;

  @NonNull
  public final TextView tvRideMoto;

  @NonNull
  public final TextView tvRidePlate;

  @NonNull
  public final TextView tvRideTitle;

  @NonNull
  public final TextView tvRouteCredit;

  @NonNull
  public final TextView tvSheetTitle;

  /**
   * Private, and its only caller is bind after every lookup has passed, so each argument and
   * therefore each field is non-null when an instance exists.
   */
  private ActivityClientBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull MaterialButton btnCounterAccept,
      @NonNull MaterialButton btnCounterRefuse, @NonNull MaterialButton btnDriverSpace,
      @NonNull MaterialButton btnOrderNow, @NonNull MaterialButton btnRadius,
      @NonNull MaterialButton btnRideAlert, @NonNull MaterialButton btnRideCall,
      @NonNull MaterialButton btnRideCancel, @NonNull MaterialButton btnRideRaise,
      @NonNull MaterialButton btnRideShare, @NonNull MaterialButton btnVoice,
      @NonNull MaterialCardView cardRide, @NonNull LinearLayout cardRideCounter,
      @NonNull MaterialCardView cardTop, @NonNull View dotStatus,
      @NonNull FloatingActionButton fabLayers, @NonNull FloatingActionButton fabLocate,
      @NonNull ShapeableImageView imgLogo, @NonNull ImageView imgRideDriver,
      @NonNull LinearLayout listDrivers, @NonNull MapView map, @NonNull FrameLayout overlay,
      @NonNull LinearLayout rowSafety, @NonNull NestedScrollView scrollDrivers,
      @NonNull LinearLayout sheetDrivers, @NonNull TextView tvCount,
      @NonNull TextView tvCounterDetail, @NonNull TextView tvCounterTitle,
      @NonNull TextView tvCounterTtl, @NonNull TextView tvHint, @NonNull TextView tvRideCheck,
      @NonNull TextView tvRideDistance, @NonNull TextView tvRideEta, @NonNull TextView tvRideFare,
      @NonNull TextView tvRideInfo, @NonNull TextView tvRideMoto, @NonNull TextView tvRidePlate,
      @NonNull TextView tvRideTitle, @NonNull TextView tvRouteCredit, @NonNull TextView tvSheetTitle) {
    // The constructor assigns by parameter position. Eleven parameters are MaterialButton and
    // seventeen are TextView, so swapping two arguments of the same type in the call inside bind
    // would still compile and silently wire the wrong view to a field.
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnCounterAccept = btnCounterAccept;
    this.btnCounterRefuse = btnCounterRefuse;
    this.btnDriverSpace = btnDriverSpace;
    this.btnOrderNow = btnOrderNow;
    this.btnRadius = btnRadius;
    this.btnRideAlert = btnRideAlert;
    this.btnRideCall = btnRideCall;
    this.btnRideCancel = btnRideCancel;
    this.btnRideRaise = btnRideRaise;
    this.btnRideShare = btnRideShare;
    this.btnVoice = btnVoice;
    this.cardRide = cardRide;
    this.cardRideCounter = cardRideCounter;
    this.cardTop = cardTop;
    this.dotStatus = dotStatus;
    this.fabLayers = fabLayers;
    this.fabLocate = fabLocate;
    this.imgLogo = imgLogo;
    this.imgRideDriver = imgRideDriver;
    this.listDrivers = listDrivers;
    this.map = map;
    this.overlay = overlay;
    this.rowSafety = rowSafety;
    this.scrollDrivers = scrollDrivers;
    this.sheetDrivers = sheetDrivers;
    this.tvCount = tvCount;
    this.tvCounterDetail = tvCounterDetail;
    this.tvCounterTitle = tvCounterTitle;
    this.tvCounterTtl = tvCounterTtl;
    this.tvHint = tvHint;
    this.tvRideCheck = tvRideCheck;
    this.tvRideDistance = tvRideDistance;
    this.tvRideEta = tvRideEta;
    this.tvRideFare = tvRideFare;
    this.tvRideInfo = tvRideInfo;
    this.tvRideMoto = tvRideMoto;
    this.tvRidePlate = tvRidePlate;
    this.tvRideTitle = tvRideTitle;
    this.tvRouteCredit = tvRouteCredit;
    this.tvSheetTitle = tvSheetTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same root instance on every call; no new view is created.
    return rootView;
  }

  @NonNull
  public static ActivityClientBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no parent to build LayoutParams from, so layout_
    // attributes on the layout's root element are not applied to the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attachToRoot false lets the root's layout_ attributes resolve
    // against the parent. Passing true would make LayoutInflater return the parent rather than the
    // inflated root, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.activity_client, parent, false);
    // A true attachToParent requires a non-null parent; with null, addView throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the inflated root whether or not it was attached, so both paths produce the
    // same checks and the same exception on a missing view.
    return bind(root);
  }

  @NonNull
  public static ActivityClientBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The block ends with a return, so control leaves it only through a break. The statements
    // after it therefore run only when some lookup came back null.
    missingId: {
      // id is reassigned before each lookup, so when a lookup fails it still holds the failing id
      // for the message below. Example: if bottom_bar is found but btn_counter_accept is absent,
      // the check right after that lookup breaks with id equal to R.id.btn_counter_accept, and no
      // later lookup runs.
      id = R.id.bottom_bar;
      // Searches the views under rootView for the id and yields null when none matches; the result
      // is cast to the declared local type.
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_counter_accept;
      MaterialButton btnCounterAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnCounterAccept == null) {
        break missingId;
      }

      id = R.id.btn_counter_refuse;
      MaterialButton btnCounterRefuse = ViewBindings.findChildViewById(rootView, id);
      if (btnCounterRefuse == null) {
        break missingId;
      }

      id = R.id.btn_driver_space;
      MaterialButton btnDriverSpace = ViewBindings.findChildViewById(rootView, id);
      if (btnDriverSpace == null) {
        break missingId;
      }

      id = R.id.btn_order_now;
      MaterialButton btnOrderNow = ViewBindings.findChildViewById(rootView, id);
      if (btnOrderNow == null) {
        break missingId;
      }

      id = R.id.btn_radius;
      MaterialButton btnRadius = ViewBindings.findChildViewById(rootView, id);
      if (btnRadius == null) {
        break missingId;
      }

      id = R.id.btn_ride_alert;
      MaterialButton btnRideAlert = ViewBindings.findChildViewById(rootView, id);
      if (btnRideAlert == null) {
        break missingId;
      }

      id = R.id.btn_ride_call;
      MaterialButton btnRideCall = ViewBindings.findChildViewById(rootView, id);
      if (btnRideCall == null) {
        break missingId;
      }

      id = R.id.btn_ride_cancel;
      MaterialButton btnRideCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnRideCancel == null) {
        break missingId;
      }

      id = R.id.btn_ride_raise;
      MaterialButton btnRideRaise = ViewBindings.findChildViewById(rootView, id);
      if (btnRideRaise == null) {
        break missingId;
      }

      id = R.id.btn_ride_share;
      MaterialButton btnRideShare = ViewBindings.findChildViewById(rootView, id);
      if (btnRideShare == null) {
        break missingId;
      }

      id = R.id.btn_voice;
      MaterialButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.card_ride;
      MaterialCardView cardRide = ViewBindings.findChildViewById(rootView, id);
      if (cardRide == null) {
        break missingId;
      }

      id = R.id.card_ride_counter;
      LinearLayout cardRideCounter = ViewBindings.findChildViewById(rootView, id);
      if (cardRideCounter == null) {
        break missingId;
      }

      id = R.id.card_top;
      MaterialCardView cardTop = ViewBindings.findChildViewById(rootView, id);
      if (cardTop == null) {
        break missingId;
      }

      id = R.id.dot_status;
      // Declared as View, so any view class with this id satisfies the lookup and no type mismatch
      // can arise here.
      View dotStatus = ViewBindings.findChildViewById(rootView, id);
      if (dotStatus == null) {
        break missingId;
      }

      id = R.id.fab_layers;
      FloatingActionButton fabLayers = ViewBindings.findChildViewById(rootView, id);
      if (fabLayers == null) {
        break missingId;
      }

      id = R.id.fab_locate;
      FloatingActionButton fabLocate = ViewBindings.findChildViewById(rootView, id);
      if (fabLocate == null) {
        break missingId;
      }

      id = R.id.img_logo;
      ShapeableImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.img_ride_driver;
      ImageView imgRideDriver = ViewBindings.findChildViewById(rootView, id);
      if (imgRideDriver == null) {
        break missingId;
      }

      id = R.id.list_drivers;
      LinearLayout listDrivers = ViewBindings.findChildViewById(rootView, id);
      if (listDrivers == null) {
        break missingId;
      }

      id = R.id.map;
      // Only locates the map view; nothing in bind starts, styles or positions the map.
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.overlay;
      // The lookups follow the field names in alphabetical order. When several views are missing,
      // only the first in this order is ever reported.
      FrameLayout overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.row_safety;
      LinearLayout rowSafety = ViewBindings.findChildViewById(rootView, id);
      if (rowSafety == null) {
        break missingId;
      }

      id = R.id.scroll_drivers;
      NestedScrollView scrollDrivers = ViewBindings.findChildViewById(rootView, id);
      if (scrollDrivers == null) {
        break missingId;
      }

      id = R.id.sheet_drivers;
      LinearLayout sheetDrivers = ViewBindings.findChildViewById(rootView, id);
      if (sheetDrivers == null) {
        break missingId;
      }

      id = R.id.tv_count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_counter_detail;
      TextView tvCounterDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvCounterDetail == null) {
        break missingId;
      }

      id = R.id.tv_counter_title;
      TextView tvCounterTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCounterTitle == null) {
        break missingId;
      }

      id = R.id.tv_counter_ttl;
      TextView tvCounterTtl = ViewBindings.findChildViewById(rootView, id);
      if (tvCounterTtl == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tv_ride_check;
      TextView tvRideCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvRideCheck == null) {
        break missingId;
      }

      id = R.id.tv_ride_distance;
      TextView tvRideDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvRideDistance == null) {
        break missingId;
      }

      id = R.id.tv_ride_eta;
      TextView tvRideEta = ViewBindings.findChildViewById(rootView, id);
      if (tvRideEta == null) {
        break missingId;
      }

      id = R.id.tv_ride_fare;
      TextView tvRideFare = ViewBindings.findChildViewById(rootView, id);
      if (tvRideFare == null) {
        break missingId;
      }

      id = R.id.tv_ride_info;
      TextView tvRideInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRideInfo == null) {
        break missingId;
      }

      id = R.id.tv_ride_moto;
      TextView tvRideMoto = ViewBindings.findChildViewById(rootView, id);
      if (tvRideMoto == null) {
        break missingId;
      }

      id = R.id.tv_ride_plate;
      TextView tvRidePlate = ViewBindings.findChildViewById(rootView, id);
      if (tvRidePlate == null) {
        break missingId;
      }

      id = R.id.tv_ride_title;
      TextView tvRideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRideTitle == null) {
        break missingId;
      }

      id = R.id.tv_route_credit;
      TextView tvRouteCredit = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteCredit == null) {
        break missingId;
      }

      // Last lookup; once it passes, control reaches the return and never the throw below.
      id = R.id.tv_sheet_title;
      TextView tvSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSheetTitle == null) {
        break missingId;
      }

      // The cast to CoordinatorLayout comes after all lookups, so a missing child is reported
      // before a wrong root type. A root of any other class fails here with ClassCastException.
      return new ActivityClientBinding((CoordinatorLayout) rootView, bottomBar, btnCounterAccept,
          btnCounterRefuse, btnDriverSpace, btnOrderNow, btnRadius, btnRideAlert, btnRideCall,
          btnRideCancel, btnRideRaise, btnRideShare, btnVoice, cardRide, cardRideCounter, cardTop,
          dotStatus, fabLayers, fabLocate, imgLogo, imgRideDriver, listDrivers, map, overlay,
          rowSafety, scrollDrivers, sheetDrivers, tvCount, tvCounterDetail, tvCounterTitle,
          tvCounterTtl, tvHint, tvRideCheck, tvRideDistance, tvRideEta, tvRideFare, tvRideInfo,
          tvRideMoto, tvRidePlate, tvRideTitle, tvRouteCredit, tvSheetTitle);
    }
    // getResourceName gives the full "package:id/entry" form. For example, a missing btn_voice
    // yields a name ending in ":id/btn_voice". For an id unknown to the resources it throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers that catch by type see a missing view as that
    // exception and not as an inflation error.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
