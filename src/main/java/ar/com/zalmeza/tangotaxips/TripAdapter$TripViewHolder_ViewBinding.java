/*
 * Fills the nine view fields of a TripAdapter row holder from the row's root view and clears them
 * again on unbind. It is created when the holder's constructor calls ButterKnife.bind, and it
 * wires no clicks, because the holder sets its own listener.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TripAdapter$TripViewHolder_ViewBinding implements Unbinder {
  private TripAdapter.TripViewHolder target;

  @UiThread
  public TripAdapter$TripViewHolder_ViewBinding(TripAdapter.TripViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the item_trip layout lacks the id or holds a
    // different view type.
    target.mDriverImg = Utils.findRequiredViewAsType(source, R.id.item_driver_img, "field 'mDriverImg'", ImageView.class);
    target.mDriverName = Utils.findRequiredViewAsType(source, R.id.item_driver_name, "field 'mDriverName'", TextView.class);
    target.mCarNro = Utils.findRequiredViewAsType(source, R.id.item_car_nro, "field 'mCarNro'", TextView.class);
    target.mCarPat = Utils.findRequiredViewAsType(source, R.id.item_car_pat, "field 'mCarPat'", TextView.class);
    target.mFecha = Utils.findRequiredViewAsType(source, R.id.item_fecha, "field 'mFecha'", TextView.class);
    target.mAddress = Utils.findRequiredViewAsType(source, R.id.item_address, "field 'mAddress'", TextView.class);
    // The two no-rating markers are kept as plain View with no type check.
    target.mNoCalif = Utils.findRequiredView(source, R.id.item_nocalif, "field 'mNoCalif'");
    target.mNoCalifNew = Utils.findRequiredView(source, R.id.item_nocalif_new, "field 'mNoCalifNew'");
    target.mCalifIcon = Utils.findRequiredViewAsType(source, R.id.item_calif_icon, "field 'mCalifIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // As with the activity bindings, unbind works once; a second call throws.
    TripAdapter.TripViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDriverImg = null;
    target.mDriverName = null;
    target.mCarNro = null;
    target.mCarPat = null;
    target.mFecha = null;
    target.mAddress = null;
    target.mNoCalif = null;
    target.mNoCalifNew = null;
    target.mCalifIcon = null;
  }
}
