/*
 * Binds the trip-detail screen: each view field of TripActivity is looked up under a root view,
 * and the add-favourite and save-rating views are wired to the activity's handlers. The
 * constructor must run after the activity's layout is in place, because every lookup is required
 * and throws when an id is missing or has the wrong type. unbind reverses all of it and may be
 * called only once, since a second call finds the target already cleared and throws.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TripActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind; a null value here is what marks the bindings as
   * cleared.
   */
  private TripActivity target;

  /**
   * Kept only so unbind can detach the click listener from this view.
   */
  private View mAddFavView;

  private View mGuardarView;

  @UiThread
  public TripActivity_ViewBinding(TripActivity target) {
    // Searches the whole window from the decor view, so any view the activity has shown can be
    // found; called before setContentView, the required lookups would fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TripActivity_ViewBinding(final TripActivity target, View source) {
    this.target = target;

    // Temporary holder reused for the two views that also get click listeners.
    View view;
    target.mDriverImg = Utils.findRequiredViewAsType(source, R.id.trip_driver_img, "field 'mDriverImg'", ImageView.class);
    target.mDriverNombre = Utils.findRequiredViewAsType(source, R.id.trip_driver_nombre, "field 'mDriverNombre'", TextView.class);
    target.mNumero = Utils.findRequiredViewAsType(source, R.id.trip_car_nro, "field 'mNumero'", TextView.class);
    target.mPatente = Utils.findRequiredViewAsType(source, R.id.trip_car_pat, "field 'mPatente'", TextView.class);
    // Found as a plain View first and cast afterwards because the same view is both stored in
    // mAddFav and given a listener; the description names both so a failed lookup reports each
    // use.
    view = Utils.findRequiredView(source, R.id.trip_add_fav, "field 'mAddFav' and method 'onAddFav'");
    target.mAddFav = Utils.castView(view, R.id.trip_add_fav, "field 'mAddFav'", Button.class);
    mAddFavView = view;
    // The debouncing listener ignores further clicks until the main thread resets it, so a quick
    // double tap calls onAddFav only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddFav();
      }
    });
    target.mFecha = Utils.findRequiredViewAsType(source, R.id.trip_fecha, "field 'mFecha'", TextView.class);
    target.mStartAddr = Utils.findRequiredViewAsType(source, R.id.trip_start_addr, "field 'mStartAddr'", TextView.class);
    target.mStartRef = Utils.findRequiredViewAsType(source, R.id.trip_start_ref, "field 'mStartRef'", TextView.class);
    target.mEndAddr = Utils.findRequiredViewAsType(source, R.id.trip_end_addr, "field 'mEndAddr'", TextView.class);
    target.mEndRef = Utils.findRequiredViewAsType(source, R.id.trip_end_ref, "field 'mEndRef'", TextView.class);
    // These views are bound with no type check and arrive as plain View.
    target.mCalificacionTitle = Utils.findRequiredView(source, R.id.trip_calificacion_title, "field 'mCalificacionTitle'");
    target.mCalificacionLayout = Utils.findRequiredView(source, R.id.trip_calificacion, "field 'mCalificacionLayout'");
    // The six rating icons are looked up one by one, in order from calif_0 to calif_5.
    target.mCalif0 = Utils.findRequiredViewAsType(source, R.id.calif_0, "field 'mCalif0'", ImageView.class);
    target.mCalif1 = Utils.findRequiredViewAsType(source, R.id.calif_1, "field 'mCalif1'", ImageView.class);
    target.mCalif2 = Utils.findRequiredViewAsType(source, R.id.calif_2, "field 'mCalif2'", ImageView.class);
    target.mCalif3 = Utils.findRequiredViewAsType(source, R.id.calif_3, "field 'mCalif3'", ImageView.class);
    target.mCalif4 = Utils.findRequiredViewAsType(source, R.id.calif_4, "field 'mCalif4'", ImageView.class);
    target.mCalif5 = Utils.findRequiredViewAsType(source, R.id.calif_5, "field 'mCalif5'", ImageView.class);
    target.mCalifMotivo = Utils.findRequiredViewAsType(source, R.id.calif_motivo, "field 'mCalifMotivo'", Spinner.class);
    target.mCalifComentario = Utils.findRequiredViewAsType(source, R.id.calif_comentario, "field 'mCalifComentario'", EditText.class);
    target.mCalificacionOkLayout = Utils.findRequiredView(source, R.id.trip_calificacion_ok, "field 'mCalificacionOkLayout'");
    target.mCalifOkIcon = Utils.findRequiredViewAsType(source, R.id.trip_calif_icon, "field 'mCalifOkIcon'", ImageView.class);
    target.mCalifOkContainer = Utils.findRequiredView(source, R.id.trip_calif_container, "field 'mCalifOkContainer'");
    target.mCalifOkMotivo = Utils.findRequiredViewAsType(source, R.id.calif_ok_motivo, "field 'mCalifOkMotivo'", TextView.class);
    target.mCalifOkComentario = Utils.findRequiredViewAsType(source, R.id.calif_ok_comentario, "field 'mCalifOkComentario'", TextView.class);
    target.mCalifOkComentIcon = Utils.findRequiredView(source, R.id.calif_coment_icon, "field 'mCalifOkComentIcon'");
    target.mCancelacionStatus = Utils.findRequiredViewAsType(source, R.id.trip_cancelacion_status, "field 'mCancelacionStatus'", TextView.class);
    target.mCancelacionMotivo = Utils.findRequiredViewAsType(source, R.id.trip_cancelacion_motivo, "field 'mCancelacionMotivo'", TextView.class);
    target.mCancelacionDesc = Utils.findRequiredViewAsType(source, R.id.trip_cancelacion_desc, "field 'mCancelacionDesc'", TextView.class);
    target.mTripCancelacionLayout = Utils.findRequiredView(source, R.id.trip_cancelacion, "field 'mTripCancelacionLayout'");
    target.mCancelacionIcon = Utils.findRequiredView(source, R.id.trip_cancelacion_icon_desc, "field 'mCancelacionIcon'");
    // The save button gets no field on the activity; it is found only to attach the listener and
    // kept here so unbind can remove it.
    view = Utils.findRequiredView(source, R.id.trip_calificacion_guardar, "method 'onGuardarCalificacion'");
    mGuardarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGuardarCalificacion();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local before the field is nulled, so its view fields can still be
    // cleared; the throw makes a repeated unbind fail instead of silently doing nothing.
    TripActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every field means the activity no longer holds any view from the bound hierarchy.
    target.mDriverImg = null;
    target.mDriverNombre = null;
    target.mNumero = null;
    target.mPatente = null;
    target.mAddFav = null;
    target.mFecha = null;
    target.mStartAddr = null;
    target.mStartRef = null;
    target.mEndAddr = null;
    target.mEndRef = null;
    target.mCalificacionTitle = null;
    target.mCalificacionLayout = null;
    target.mCalif0 = null;
    target.mCalif1 = null;
    target.mCalif2 = null;
    target.mCalif3 = null;
    target.mCalif4 = null;
    target.mCalif5 = null;
    target.mCalifMotivo = null;
    target.mCalifComentario = null;
    target.mCalificacionOkLayout = null;
    target.mCalifOkIcon = null;
    target.mCalifOkContainer = null;
    target.mCalifOkMotivo = null;
    target.mCalifOkComentario = null;
    target.mCalifOkComentIcon = null;
    target.mCancelacionStatus = null;
    target.mCancelacionMotivo = null;
    target.mCancelacionDesc = null;
    target.mTripCancelacionLayout = null;
    target.mCancelacionIcon = null;

    // Detaching the listeners matters because each anonymous listener keeps a reference to the
    // activity through target.
    mAddFavView.setOnClickListener(null);
    mAddFavView = null;
    mGuardarView.setOnClickListener(null);
    mGuardarView = null;
  }
}
