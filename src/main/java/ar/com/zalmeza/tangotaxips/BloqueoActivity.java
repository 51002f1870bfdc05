/*
 * Shows the message from R.string.blocked_message, filled with the session's fechaHabilitado,
 * formatted as day/month/year and hour:minute, and its disable reason. The screen has no content
 * fragment and makes links in the claim text clickable.
 */
package ar.com.zalmeza.tangotaxips;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Session;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BloqueoActivity extends DrawerActivity {

    @BindView(R.id.bloqueo_texto)
    TextView mBloqueoTexto;
    @BindView(R.id.bloqueo_reclamo)
    TextView mBloqueoReclamo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AbstractActivity.onCreate sets the layout, so binding after super.onCreate is what lets
        // the views be found.
        ButterKnife.bind(this);

        String format = "dd/MM/yyyy HH:mm";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        String razon = Session.instance().getRazonDeshabilitacion();
        // A null reason becomes an empty string, so the message does not show the word null.
        String texto = getString(R.string.blocked_message, dateFormat.format(Session.instance().getFechaHabilitado()), razon == null ? "" : razon);
        mBloqueoTexto.setText(texto);

        // LinkMovementMethod makes taps on links inside this text open them.
        mBloqueoReclamo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick(R.id.drawer_toggle)
    public void onDrawerToggle() {
        drawer.openDrawer();
    }

    @Override
    protected boolean usesFragment() {
        return false;
    }

    @Override
    protected Fragment getFragment() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bloqueo;
    }
}
