/*
 * Connects TripListActivity's annotated view fields and click handlers to the inflated layout, and
 * undoes that wiring in unbind. The constructor looks up each required id under the source view,
 * casts it to the field's type, and attaches debouncing click listeners that forward to
 * onReputacionClick and onBloqueoInfo. It keeps its own references to the two clickable views, so
 * unbind can detach their listeners after nulling the activity's fields.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TripListActivity_ViewBinding implements Unbinder {
  private TripListActivity target;

  private View mReputacionView;

  private View mUserBlockLayoutView;

  @UiThread
  public TripListActivity_ViewBinding(TripListActivity target) {
    // Uses the activity window's decor view as the root to search for ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TripListActivity_ViewBinding(final TripListActivity target, View source) {
    this.target = target;

    View view;
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mUserName'", TextView.class);
    // One lookup serves both the field and the click handler, and the description names both for
    // the error raised when the id is absent.
    view = Utils.findRequiredView(source, R.id.user_reputacion, "field 'mReputacion' and method 'onReputacionClick'");
    target.mReputacion = Utils.castView(view, R.id.user_reputacion, "field 'mReputacion'", CircleProgressView.class);
    mReputacionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReputacionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.user_block_layout, "field 'mUserBlockLayout' and method 'onBloqueoInfo'");
    target.mUserBlockLayout = view;
    mUserBlockLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBloqueoInfo();
      }
    });
    target.mUserBlockDate = Utils.findRequiredViewAsType(source, R.id.user_block_date, "field 'mUserBlockDate'", TextView.class);
    target.mList = Utils.findRequiredViewAsType(source, R.id.trip_list, "field 'mList'", RecyclerView.class);
    target.mRefresh = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'mRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TripListActivity target = this.target;
    // Unbinding is one-shot: target is nulled first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserName = null;
    target.mReputacion = null;
    target.mUserBlockLayout = null;
    target.mUserBlockDate = null;
    target.mList = null;
    target.mRefresh = null;

    mReputacionView.setOnClickListener(null);
    mReputacionView = null;
    mUserBlockLayoutView.setOnClickListener(null);
    mUserBlockLayoutView = null;
  }
}
