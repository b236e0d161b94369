/*
 * Holds typed references to the driver screen's views from the activity_driver layout, so callers
 * reach each button, card, text view and the map view through a field instead of repeated id
 * lookups. An instance comes only from bind, either directly on an already inflated tree or
 * through inflate, which inflates the layout and then binds it. bind looks up every required child
 * view under the root and builds the binding only when all of them are found; otherwise it throws
 * and names the first id it could not find. The fields never change after construction.
 */
package com.alvalia.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.alvalia.drive.R;

import org.maplibre.android.maps.MapView;

/**
 * Every field is final and the constructor is private, so bind is the single path that creates an
 * instance and checks its views.
 */
public final class ActivityDriverBinding implements ViewBinding {
  /**
   * Outermost view of the layout, kept private and exposed through getRoot; bind casts the passed
   * root to FrameLayout, so the layout's top element has to be one.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field below is final and set once in the constructor from a lookup in bind
   * that already rejected null, so callers can use them without null checks.
   */
  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final MaterialButton btnRideAccept;

  @NonNull
  public final MaterialButton btnRideCall;

  @NonNull
  public final MaterialButton btnRideCancel;

  @NonNull
  public final MaterialButton btnRideCounter;

  @NonNull
  public final MaterialButton btnRideMain;

  @NonNull
  public final MaterialButton btnRideNavigate;

  @NonNull
  public final MaterialButton btnRideRefuse;

  @NonNull
  public final MaterialButton btnToggle;

  @NonNull
  public final MaterialCardView cardLocating;

  @NonNull
  public final MaterialCardView cardRide;

  @NonNull
  public final MaterialCardView cardTop;

  /**
   * Typed as plain View, so only View methods such as background or visibility are reachable
   * without a cast.
   */
  @NonNull
  public final View dotStatus;

  @NonNull
  public final FloatingActionButton fabLayers;

  @NonNull
  public final FloatingActionButton fabLocate;

  @NonNull
  public final ShapeableImageView imgLogo;

  /**
   * Only a reference to the map view is kept; nothing in this class forwards activity lifecycle
   * calls to it, so any such calls must come from whoever holds the binding.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final FrameLayout overlay;

  @NonNull
  public final CircularProgressIndicator progressLocating;

  @NonNull
  public final LinearLayout rowActive;

  @NonNull
  public final LinearLayout rowPending;

  @NonNull
  public final TextView tvDriverMeta;

  @NonNull
  public final TextView tvDriverName;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvLocatingHint;

  @NonNull
  public final TextView tvLocatingTitle;

  @NonNull
  public final TextView tvRideClient;

  @NonNull
  public final TextView tvRideCounter;

  @NonNull
  public final TextView tvRideDest;

  @NonNull
  public final TextView tvRideDistance;

  @NonNull
  public final TextView tvRideFare;

  @NonNull
  public final TextView tvRideMore;

  @NonNull
  public final TextView tvRideNote;

  @NonNull
  public final TextView tvRidePhone;

  @NonNull
  public final TextView tvRidePickup;

  @NonNull
  public final TextView tvRideRoute;

  @NonNull
  public final TextView tvRideTitle;

  @NonNull
  public final TextView tvRideTtl;

  @NonNull
  public final TextView tvRouteCredit;

  @NonNull
  public final TextView tvStatus;

  /**
   * Does no checks of its own and only stores references, relying on bind to pass non-null views
   * in exactly this parameter order.
   */
  private ActivityDriverBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnMenu,
      @NonNull MaterialButton btnRideAccept, @NonNull MaterialButton btnRideCall,
      @NonNull MaterialButton btnRideCancel, @NonNull MaterialButton btnRideCounter,
      @NonNull MaterialButton btnRideMain, @NonNull MaterialButton btnRideNavigate,
      @NonNull MaterialButton btnRideRefuse, @NonNull MaterialButton btnToggle,
      @NonNull MaterialCardView cardLocating, @NonNull MaterialCardView cardRide,
      @NonNull MaterialCardView cardTop, @NonNull View dotStatus,
      @NonNull FloatingActionButton fabLayers, @NonNull FloatingActionButton fabLocate,
      @NonNull ShapeableImageView imgLogo, @NonNull MapView map, @NonNull FrameLayout overlay,
      @NonNull CircularProgressIndicator progressLocating, @NonNull LinearLayout rowActive,
      @NonNull LinearLayout rowPending, @NonNull TextView tvDriverMeta,
      @NonNull TextView tvDriverName, @NonNull TextView tvError, @NonNull TextView tvLocatingHint,
      @NonNull TextView tvLocatingTitle, @NonNull TextView tvRideClient,
      @NonNull TextView tvRideCounter, @NonNull TextView tvRideDest,
      @NonNull TextView tvRideDistance, @NonNull TextView tvRideFare, @NonNull TextView tvRideMore,
      @NonNull TextView tvRideNote, @NonNull TextView tvRidePhone, @NonNull TextView tvRidePickup,
      @NonNull TextView tvRideRoute, @NonNull TextView tvRideTitle, @NonNull TextView tvRideTtl,
      @NonNull TextView tvRouteCredit, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnMenu = btnMenu;
    this.btnRideAccept = btnRideAccept;
    this.btnRideCall = btnRideCall;
    this.btnRideCancel = btnRideCancel;
    this.btnRideCounter = btnRideCounter;
    this.btnRideMain = btnRideMain;
    this.btnRideNavigate = btnRideNavigate;
    this.btnRideRefuse = btnRideRefuse;
    this.btnToggle = btnToggle;
    this.cardLocating = cardLocating;
    this.cardRide = cardRide;
    this.cardTop = cardTop;
    this.dotStatus = dotStatus;
    this.fabLayers = fabLayers;
    this.fabLocate = fabLocate;
    this.imgLogo = imgLogo;
    this.map = map;
    this.overlay = overlay;
    this.progressLocating = progressLocating;
    this.rowActive = rowActive;
    this.rowPending = rowPending;
    this.tvDriverMeta = tvDriverMeta;
    this.tvDriverName = tvDriverName;
    this.tvError = tvError;
    this.tvLocatingHint = tvLocatingHint;
    this.tvLocatingTitle = tvLocatingTitle;
    this.tvRideClient = tvRideClient;
    this.tvRideCounter = tvRideCounter;
    this.tvRideDest = tvRideDest;
    this.tvRideDistance = tvRideDistance;
    this.tvRideFare = tvRideFare;
    this.tvRideMore = tvRideMore;
    this.tvRideNote = tvRideNote;
    this.tvRidePhone = tvRidePhone;
    this.tvRidePickup = tvRidePickup;
    this.tvRideRoute = tvRideRoute;
    this.tvRideTitle = tvRideTitle;
    this.tvRideTtl = tvRideTtl;
    this.tvRouteCredit = tvRouteCredit;
    this.tvStatus = tvStatus;
  }

  /**
   * Returns the root typed as FrameLayout rather than plain View, which the ViewBinding interface
   * allows through a covariant return; this is the view to place on screen, for example with
   * setContentView.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a container
   * and the caller decides where getRoot() goes.
   */
  @NonNull
  public static ActivityDriverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent as true requires a non-null parent, because parent.addView is called on
   * it; a null parent with true throws NullPointerException.
   */
  @NonNull
  public static ActivityDriverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater even when attaching, so the returned view is the layout
    // root itself rather than the parent; passing parent still lets the root's layout attributes
    // become layout params of that parent's type.
    View root = inflater.inflate(R.layout.activity_driver, parent, false);
    // Adding the view by hand after inflation gives the same attached result while keeping root
    // pointing at the new tree, which is what bind must search.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a FrameLayout containing all the required ids, not only
   * on one that inflate produced.
   */
  @NonNull
  public static ActivityDriverBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; every step assigns it before searching, so when a
    // step breaks out it still names the view that was not found.
    int id;
    // Labeled block used as a single exit: a break skips the constructor call and falls through to
    // the error path below, instead of a separate throw at each lookup. Lookups run in ascending
    // order of id name, so when several views are missing only the first of them is reported.
    missingId: {
      id = R.id.btn_menu;
      // ViewBindings.findChildViewById searches rootView's children for the id and returns null
      // when none matches; because the result is cast to the local's type at assignment, a view of
      // the wrong class fails here with ClassCastException rather than as null.
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_ride_accept;
      MaterialButton btnRideAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnRideAccept == null) {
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

      id = R.id.btn_ride_counter;
      MaterialButton btnRideCounter = ViewBindings.findChildViewById(rootView, id);
      if (btnRideCounter == null) {
        break missingId;
      }

      id = R.id.btn_ride_main;
      MaterialButton btnRideMain = ViewBindings.findChildViewById(rootView, id);
      if (btnRideMain == null) {
        break missingId;
      }

      id = R.id.btn_ride_navigate;
      MaterialButton btnRideNavigate = ViewBindings.findChildViewById(rootView, id);
      if (btnRideNavigate == null) {
        break missingId;
      }

      id = R.id.btn_ride_refuse;
      MaterialButton btnRideRefuse = ViewBindings.findChildViewById(rootView, id);
      if (btnRideRefuse == null) {
        break missingId;
      }

      id = R.id.btn_toggle;
      MaterialButton btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.card_locating;
      MaterialCardView cardLocating = ViewBindings.findChildViewById(rootView, id);
      if (cardLocating == null) {
        break missingId;
      }

      id = R.id.card_ride;
      MaterialCardView cardRide = ViewBindings.findChildViewById(rootView, id);
      if (cardRide == null) {
        break missingId;
      }

      id = R.id.card_top;
      MaterialCardView cardTop = ViewBindings.findChildViewById(rootView, id);
      if (cardTop == null) {
        break missingId;
      }

      id = R.id.dot_status;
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

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.overlay;
      FrameLayout overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.progress_locating;
      CircularProgressIndicator progressLocating = ViewBindings.findChildViewById(rootView, id);
      if (progressLocating == null) {
        break missingId;
      }

      id = R.id.row_active;
      LinearLayout rowActive = ViewBindings.findChildViewById(rootView, id);
      if (rowActive == null) {
        break missingId;
      }

      id = R.id.row_pending;
      LinearLayout rowPending = ViewBindings.findChildViewById(rootView, id);
      if (rowPending == null) {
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

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tv_locating_hint;
      TextView tvLocatingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvLocatingHint == null) {
        break missingId;
      }

      id = R.id.tv_locating_title;
      TextView tvLocatingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLocatingTitle == null) {
        break missingId;
      }

      id = R.id.tv_ride_client;
      TextView tvRideClient = ViewBindings.findChildViewById(rootView, id);
      if (tvRideClient == null) {
        break missingId;
      }

      id = R.id.tv_ride_counter;
      TextView tvRideCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvRideCounter == null) {
        break missingId;
      }

      id = R.id.tv_ride_dest;
      TextView tvRideDest = ViewBindings.findChildViewById(rootView, id);
      if (tvRideDest == null) {
        break missingId;
      }

      id = R.id.tv_ride_distance;
      TextView tvRideDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvRideDistance == null) {
        break missingId;
      }

      id = R.id.tv_ride_fare;
      TextView tvRideFare = ViewBindings.findChildViewById(rootView, id);
      if (tvRideFare == null) {
        break missingId;
      }

      id = R.id.tv_ride_more;
      TextView tvRideMore = ViewBindings.findChildViewById(rootView, id);
      if (tvRideMore == null) {
        break missingId;
      }

      id = R.id.tv_ride_note;
      TextView tvRideNote = ViewBindings.findChildViewById(rootView, id);
      if (tvRideNote == null) {
        break missingId;
      }

      id = R.id.tv_ride_phone;
      TextView tvRidePhone = ViewBindings.findChildViewById(rootView, id);
      if (tvRidePhone == null) {
        break missingId;
      }

      id = R.id.tv_ride_pickup;
      TextView tvRidePickup = ViewBindings.findChildViewById(rootView, id);
      if (tvRidePickup == null) {
        break missingId;
      }

      id = R.id.tv_ride_route;
      TextView tvRideRoute = ViewBindings.findChildViewById(rootView, id);
      if (tvRideRoute == null) {
        break missingId;
      }

      id = R.id.tv_ride_title;
      TextView tvRideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRideTitle == null) {
        break missingId;
      }

      id = R.id.tv_ride_ttl;
      TextView tvRideTtl = ViewBindings.findChildViewById(rootView, id);
      if (tvRideTtl == null) {
        break missingId;
      }

      id = R.id.tv_route_credit;
      TextView tvRouteCredit = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteCredit == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when every lookup above found a view; the cast throws ClassCastException if
      // the root passed in is another type even though all children were found, and the argument
      // order must match the constructor's.
      return new ActivityDriverBinding((FrameLayout) rootView, btnMenu, btnRideAccept, btnRideCall,
          btnRideCancel, btnRideCounter, btnRideMain, btnRideNavigate, btnRideRefuse, btnToggle,
          cardLocating, cardRide, cardTop, dotStatus, fabLayers, fabLocate, imgLogo, map, overlay,
          progressLocating, rowActive, rowPending, tvDriverMeta, tvDriverName, tvError,
          tvLocatingHint, tvLocatingTitle, tvRideClient, tvRideCounter, tvRideDest, tvRideDistance,
          tvRideFare, tvRideMore, tvRideNote, tvRidePhone, tvRidePickup, tvRideRoute, tvRideTitle,
          tvRideTtl, tvRouteCredit, tvStatus);
    }
    // Only reached through a break, so id is the failed lookup's id; getResourceName turns it into
    // package:type/entry form, so a tree lacking tv_status passes every earlier lookup and fails
    // with "Missing required view with ID: " followed by the package name and ":id/tv_status".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the @NonNull promise on bind's result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
