/*
 * Binds BloqueoActivity's two text views, routes clicks on R.id.drawer_toggle to onDrawerToggle,
 * and undoes all of it in unbind.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BloqueoActivity_ViewBinding implements Unbinder {
  private BloqueoActivity target;

  private View view2131296447;

  @UiThread
  public BloqueoActivity_ViewBinding(BloqueoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BloqueoActivity_ViewBinding(final BloqueoActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired calls throw when the view is missing from the layout, naming the field or
    // method in the message.
    target.mBloqueoTexto = Utils.findRequiredViewAsType(source, R.id.bloqueo_texto, "field 'mBloqueoTexto'", TextView.class);
    target.mBloqueoReclamo = Utils.findRequiredViewAsType(source, R.id.bloqueo_reclamo, "field 'mBloqueoReclamo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.drawer_toggle, "method 'onDrawerToggle'");
    // The clicked view is kept so unbind can remove its listener.
    view2131296447 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDrawerToggle();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BloqueoActivity target = this.target;
    // unbind can run only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBloqueoTexto = null;
    target.mBloqueoReclamo = null;

    view2131296447.setOnClickListener(null);
    view2131296447 = null;
  }
}
