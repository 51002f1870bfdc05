/*
 * Feeds a RecyclerView with a mixed list of taxi entries and plain text lines. The list is copied,
 * and when the nearby group reports drivers out of range, a placeholder is appended that renders
 * as a count label. Each item's class, and the taxi's type, choose both the layout and how the row
 * is bound. Interested taxis also run a per-second countdown that posts an expiry event on the
 * main thread. Each taxi row requests driving directions from the taxi to the user's position and
 * shows distance and time only if the answer still matches the taxi bound to that row. Clicks
 * reach the listener only for rows showing a taxi.
 */
package ar.com.zalmeza.tangotaxips;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.events.TaxiInteresadoExpiradoEvent;
import ar.com.zalmeza.tangotaxips.model.Taxi;
import ar.com.zalmeza.tangotaxips.model.TaxiCercanoDto;
import ar.com.zalmeza.tangotaxips.model.TaxisCercanosYFueraRangoDto;
import ar.com.zalmeza.tangotaxips.model.TipoTaxi;

import com.android2ee.formation.librairies.google.map.utils.direction.DCACallBack;
import com.android2ee.formation.librairies.google.map.utils.direction.GDirectionsApiUtils;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDLegs;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;
import com.android2ee.formation.librairies.google.map.utils.direction.util.GDirectionData;
import com.android2ee.formation.librairies.google.map.utils.direction.util.Mode;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class TaxiAdapter extends RecyclerView.Adapter<TaxiAdapter.ViewHolder>
{

  public final static int TYPE_TAXI_CERCANO_O_FAVORITO = 0;
  public final static int TYPE_TAXI_INTERESADO = 1;
  public final static int TYPE_TEXTO = 2;
  public final static int TYPE_LABEL_FUERA_RANGO = 4;


  /**
   * Copy of the caller's list, so appending the out-of-range label never changes the caller's
   * list.
   */
  private List<Object> items;
  private Map<TipoTaxi, TaxisCercanosYFueraRangoDto> taxisPorTipo;
  private AdapterView.OnItemClickListener listener;
  private LatLng mLatLng;
  /**
   * Stays null when the map has no CERCANO entry. It is read only by the label row, which exists
   * only when this count is above 0.
   */
  private Integer choferesFueraRango;

  /**
   * Ordered from worst to best reputation and indexed by calcularReputacionIndice, which returns 0
   * to 5 for the expected reputation range.
   */
  private final int[] ICONOS = {
          R.drawable.emoticon_angry,
          R.drawable.emoticon_sad,
          R.drawable.emoticon_neg,
          R.drawable.emoticon_neutral,
          R.drawable.emoticon_happy,
          R.drawable.emoticon_vhappy};


  public TaxiAdapter(AdapterView.OnItemClickListener listener,
                     List<Object> listTaxis,
                     Map<TipoTaxi, TaxisCercanosYFueraRangoDto> taxis,
                     LatLng mLatLng)
  {
    this.listener = listener;
    this.taxisPorTipo = taxis;
    this.mLatLng = mLatLng;
    items = new ArrayList<>(listTaxis);
    // The placeholder DTO has no taxi, which getItemViewType maps to the label type. It is always
    // the last item.
    TaxisCercanosYFueraRangoDto dto = this.taxisPorTipo.get(TipoTaxi.CERCANO);
    if (dto != null) {
      choferesFueraRango = dto.getCantidadTaxisFueraRango();
      if (choferesFueraRango > 0) {
        items.add(new TaxiCercanoDto());
      }
    }
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
    // Both taxi types share item_taxi, the label uses item_fuera_rango, and every other type uses
    // item_texto.
    View v = LayoutInflater.from(viewGroup.getContext())
            .inflate(viewType == TYPE_TAXI_CERCANO_O_FAVORITO || viewType == TYPE_TAXI_INTERESADO ? R.layout.item_taxi : viewType == TYPE_LABEL_FUERA_RANGO ? R.layout.item_fuera_rango : R.layout.item_texto, viewGroup, false);

    return new ViewHolder(v);
  }

  @Override
  public int getItemViewType(int position) {
    Object item = items.get(position);
    if (item instanceof TaxiCercanoDto) {
      // The null-taxi check comes first, so the label placeholder is never classified by its taxi
      // type.
      if (((TaxiCercanoDto)item).getTaxi() == null) {
        return TYPE_LABEL_FUERA_RANGO;
      }
      if (((TaxiCercanoDto)item).getTipoTaxi() == TipoTaxi.INTERESADO) {
        return TYPE_TAXI_INTERESADO;
      }
      return TYPE_TAXI_CERCANO_O_FAVORITO;
    } else {
      // Any item that is not a TaxiCercanoDto is treated as text; onBindViewHolder casts it to
      // String.
      return TYPE_TEXTO;
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
    int viewType = getItemViewType(position);
    if (viewType == TYPE_TAXI_CERCANO_O_FAVORITO || viewType == TYPE_TAXI_INTERESADO || viewType == TYPE_LABEL_FUERA_RANGO) {
      TaxiCercanoDto dto = (TaxiCercanoDto)items.get(position);
      if (dto.getTaxi() == null) {
        // Soy una label que indica taxis fuera de rango.
        viewHolder.showChoferesFueraRango(choferesFueraRango);
      } else {
        // Only interested taxis get a countdown. startTimer cancels any countdown this holder was
        // already running.
        if (viewType == TYPE_TAXI_INTERESADO) {
          viewHolder.startTimer(dto);
        }
        viewHolder.showTaxiCercano(dto);
      }
    } else {
      String mensaje = (String)items.get(position);
      viewHolder.showMensaje(mensaje);
    }
  }

  /**
   * Rounds the magnitude, restores the sign, lowers non-negative values by one and adds 3.
   * Examples: 2.4 gives 2, then 1, then 4 (happy); -1.6 gives -2, then 1 (sad). Both 0.2 and -0.3
   * round to 0 and end at 2. Reputations that round to -3..3 map to 0..5; others fall outside
   * ICONOS.
   */
  private int calcularReputacionIndice(double reputacion) {
    int idx = (int)Math.round(Math.abs(reputacion));
    if (reputacion < 0) {
      idx = -idx;
    }
    if (idx >= 0) {
      idx--;
    }
    idx += 3;
    return idx;
  }

  /**
   * The raw item may be a String, a taxi DTO or the label placeholder. Callers must check its
   * type.
   */
  public Object getItem(int position) {
    return items.get(position);
  }

  /**
   * Holds one row's views and also receives the directions result for the taxi it currently shows.
   */
  public class ViewHolder extends RecyclerView.ViewHolder implements DCACallBack {

    TextView carId, driverName , distance , estTime, carNumero, carCantFavorito, carCantRechazados, carViajes, carMalasCalif, tiempoRestanteInteresado;
    TextView mensaje, mChoferesFueraRango, mensajeTextoChico;
    ImageView driverImage, carCalif, carEstrella, carRechazadosIcon, carMalasCalifIcon;
    View iconMarker, iconClock;
    /**
     * Set to true only by showTaxiCercano; label and message rows set it to false so their clicks
     * are ignored.
     */
    boolean actionable;
    Long taxiId;
    /**
     * The coordinates of the last bound taxi, compared against directions results to discard ones
     * meant for a taxi this recycled holder showed before.
     */
    double lat;
    double lng;
    TextView taxiNuevo;

    private Timer timerInteresado;
    /**
     * A Handler created without a looper attaches to the constructing thread. Holders are built in
     * onCreateViewHolder, so this is the main thread.
     */
    Handler handlerInteresado = new Handler();
    /**
     * Written on the Timer thread and read in the Runnable posted to the main thread.
     */
    private String tiempoRestante;

    public ViewHolder(View vista)
    {
      super(vista);

      driverName  = vista.findViewById(R.id.driver_name);
      carId       = vista.findViewById(R.id.car_id);
      distance    = vista.findViewById(R.id.distance);
      estTime     = vista.findViewById(R.id.est_time);
      driverImage = vista.findViewById(R.id.driver_image);
      carNumero   = vista.findViewById(R.id.car_numero);
      carCalif    = vista.findViewById(R.id.car_calif);
      carViajes   = vista.findViewById(R.id.car_viajes);
      carMalasCalif = vista.findViewById(R.id.car_malas_calif);
      carEstrella = vista.findViewById(R.id.car_favorito_star);
      carCantFavorito = vista.findViewById(R.id.car_cant_favoritos);
      carRechazadosIcon = vista.findViewById(R.id.car_rechazados_icon);
      carCantRechazados = vista.findViewById(R.id.car_cant_rechazados);
      carMalasCalifIcon = vista.findViewById(R.id.car_malas_calif_icon);
      tiempoRestanteInteresado = vista.findViewById(R.id.tiempo_restante_interesado);
      mChoferesFueraRango = vista.findViewById(R.id.choferes_fuera_rango);
      mensaje = vista.findViewById(R.id.taxi_ineresado_item_texto);
      mensajeTextoChico = vista.findViewById(R.id.taxi_ineresado_item_texto_chico);
      iconMarker = vista.findViewById(R.id.ic_marker);
      iconClock = vista.findViewById(R.id.ic_clock);
      taxiNuevo = vista.findViewById(R.id.taxi_nuevo_tag);

      itemView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if(null != listener && actionable) {
            // Passes the holder's current adapter position, and the click time in place of an id.
            listener.onItemClick(null, itemView, ViewHolder.this.getAdapterPosition(), System.currentTimeMillis());
          }
        }

      });
    }

    @Override
    public void onDirectionLoaded(List<GDirection> gdList) {
      if(gdList != null && !gdList.isEmpty()) {
        List<GDLegs> legsList = gdList.get(0).getLegsList();
        if (legsList.isEmpty()) {
          return;
        }
        // The route's first point must lie within 0.001 degrees of the bound taxi. A late answer
        // for a taxi this row no longer shows is ignored.
        LatLng latLng = legsList.get(0).getPathsList().get(0).getPath().get(0).getLatLng();
        if (Math.abs(lat - latLng.latitude) > 0.001 || Math.abs(lng - latLng.longitude) > 0.001) {
          return;
        }

        double disTotal = 0.0;
        double timeTotal = 0;
        // The formatting below treats leg distances as meters and durations as seconds.
        for (GDLegs leg : legsList) {
          disTotal += leg.getmDistance();
          timeTotal += leg.getmDuration();
        }
        String dist;
        // For example, 850 gives "850 m" and 2345 gives round(23.45) / 10 = "2.3 km". A timeTotal
        // of 425 gives "7 min", truncated rather than rounded.
        if (disTotal < 1000) {
          dist = ((int)disTotal) + " m";
        } else {
          dist = (Math.round(disTotal / 100.0) / 10.0) + " km";
        }
        String dur = (int) (timeTotal / 60) + " min";

        distance.setText(dist);
        estTime.setText(dur);
        if (iconMarker != null) {
          iconMarker.setVisibility(View.VISIBLE);
        }
        if (iconClock != null) {
          iconClock.setVisibility(View.VISIBLE);
        }
      }
    }

    public void startTimer(final TaxiCercanoDto taxiCercanoDto) {
      // A holder bound again stops the countdown of the taxi it showed before.
      if (timerInteresado != null) {
        timerInteresado.cancel();
      }
      // The local copy lets the task cancel its own Timer even after the field points to a newer
      // one.
      final Timer timer = timerInteresado = new Timer();

      // The first tick runs immediately, then one runs every 1000 ms.
      timerInteresado.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {

          long diffInMs =  taxiCercanoDto.getFinEspera().getTime() -  new Date().getTime();

          //actualiza minutos y segundos
          if(diffInMs < 0){ //freno el timer cuando no queden minutos y segundos
            tiempoRestante = null;
            timer.cancel();
            timer.purge();
          } else {
            // For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05".
            // Minutes are not capped at 59.
            tiempoRestante = String.format(Locale.getDefault(),"%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(diffInMs),
                    TimeUnit.MILLISECONDS.toSeconds(diffInMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMs)));
          }

          // Only the original thread that created a view hierarchy can touch its views
          handlerInteresado.post(new Runnable(){
            @Override
            public void run() {
              if (tiempoRestante == null) {
                EventBus.getDefault().post(new TaxiInteresadoExpiradoEvent());
              } else {
                if(tiempoRestanteInteresado != null) {
                  tiempoRestanteInteresado.setText(tiempoRestante);
                }
              }
            }
          });
        }
      }, 0, 1000);
    }

    public void showChoferesFueraRango(Integer cantidadFueraRango) {
      mChoferesFueraRango.setVisibility(View.VISIBLE);
      String mensaje;
      // A count of 0 hides the label. A count of 1 and counts above 1 use different strings, and
      // only the latter inserts the number.
      if (cantidadFueraRango == 0) {
        mensaje = itemView.getContext().getString(R.string.taxis_fuera_rango_no_hay);
        mChoferesFueraRango.setVisibility(View.GONE);
      } else if (cantidadFueraRango == 1) {
        mensaje = itemView.getContext().getString(R.string.taxis_fuera_rango_uno);
      } else {
        mensaje = itemView.getContext().getString(R.string.taxis_fuera_rango_varios, cantidadFueraRango.toString());
      }
      mChoferesFueraRango.setText(mensaje);
      actionable = false;
    }

    /**
     * Sets every view on each call, because a recycled holder may still show another taxi's
     * values.
     */
    public void showTaxiCercano(TaxiCercanoDto dto) {
      Taxi elemento = dto.getTaxi();
      driverName.setText(String.format(Locale.getDefault(), "%s %s",elemento.getConductor().getNombre() ,elemento.getConductor().getApellido()));
      carId.setText(elemento.getVehiculo().getDominio());
      carNumero.setText(elemento.getVehiculo().getNumeroLicencia());
      carViajes.setText(String.format(Locale.getDefault(), "%d", dto.getCantidadViajes()));
      if (dto.getMalasCalificaciones() > 0) {
        carMalasCalif.setText(String.format(Locale.getDefault(), "%d", dto.getMalasCalificaciones()));
        carMalasCalif.setVisibility(View.VISIBLE);
        carMalasCalifIcon.setVisibility(View.VISIBLE);
      } else {
        carMalasCalif.setVisibility(View.GONE);
        carMalasCalifIcon.setVisibility(View.GONE);
      }
      if (dto.getCantidadCalificaciones() > 0) {
        carCalif.setImageResource(ICONOS[calcularReputacionIndice(dto.getReputacion())]);
      } else {
        carCalif.setImageResource(R.drawable.no_calif);
      }
      carCantFavorito.setText(String.format(Locale.getDefault(), "%d", dto.getCantidadFavoritos()));
      if (dto.getCantidadRechazados() > 0) {
        carCantRechazados.setText(String.format(Locale.getDefault(), "%d", dto.getCantidadRechazados()));
        carCantRechazados.setVisibility(View.VISIBLE);
        carRechazadosIcon.setVisibility(View.VISIBLE);
      } else {
        carCantRechazados.setVisibility(View.GONE);
        carRechazadosIcon.setVisibility(View.GONE);
      }
      // Cleared so the previous taxi's distance and time do not show until this taxi's directions
      // arrive.
      distance.setText(null);
      estTime.setText(null);
      taxiId = elemento.getId();
      lat = elemento.getLatitude();
      lng = elemento.getLongitude();
      taxiNuevo.setVisibility(View.GONE);

      if (dto.getTipoTaxi() == TipoTaxi.INTERESADO) {
        tiempoRestanteInteresado.setVisibility(View.VISIBLE);
      } else {
        tiempoRestanteInteresado.setVisibility(View.GONE);
        // A driver whose sign-up date plus 30 days is not yet past gets the "new" tag. For
        // example, signed up 10 days ago means 20 days remain, so the tag shows. Interested taxis
        // never show it.
        if (dto.getTaxi().getConductor().getAlta() != null) {
          Calendar cal = Calendar.getInstance();
          cal.setTime(dto.getTaxi().getConductor().getAlta());
          cal.add(Calendar.DAY_OF_YEAR, 30);
          if (cal.getTime().compareTo(new Date()) >= 0) {
            taxiNuevo.setVisibility(View.VISIBLE);
          } else {
            taxiNuevo.setVisibility(View.GONE);
          }
        }
      }

      // A value that parses as a URL is loaded as is. Any other value is treated as a path under
      // the backend's app root. While it loads, the person icon is shown.
      if (elemento.getConductor().getImagen() != null && !elemento.getConductor().getImagen().trim().isEmpty()) {
        String url;
        try {
          new URL(elemento.getConductor().getImagen());
          url = elemento.getConductor().getImagen();
        } catch (MalformedURLException e) {
          url = "https://api.backend.example:28080/app/" + elemento.getConductor().getImagen();
        }
        Picasso.get().load(url).placeholder(R.drawable.ic_person).into(driverImage);
      } else {
        driverImage.setImageResource(R.drawable.ic_person);
      }

      // The icons stay hidden unless a matching directions result arrives.
      if (iconMarker != null) {
        iconMarker.setVisibility(View.INVISIBLE);
      }
      if (iconClock != null) {
        iconClock.setVisibility(View.INVISIBLE);
      }
      // A latitude or longitude of exactly 0 counts as no known position, so no directions are
      // requested.
      if (mLatLng != null && mLatLng.latitude != 0 && mLatLng.longitude != 0) {
        GDirectionData gdData = new GDirectionData.Builder(new LatLng(elemento.getLatitude(), elemento.getLongitude()), mLatLng)
                .setMode(Mode.MODE_DRIVING)
                .build();
        GDirectionsApiUtils.getDirection(this, gdData);
      }
      actionable = true;
    }

    public void showMensaje(String textoMensaje) {
      // Texts starting with "Taxi" use the large text view; all others use the small one.
      if (textoMensaje.startsWith("Taxi")) {
        mensaje.setVisibility(View.VISIBLE);
        mensajeTextoChico.setVisibility(View.GONE);
        mensaje.setText(textoMensaje);
      } else {
        mensaje.setVisibility(View.GONE);
        mensajeTextoChico.setVisibility(View.VISIBLE);
        mensajeTextoChico.setText(textoMensaje);
      }
      actionable = false;
    }
  }

  /**
   * Joins the ids of the CERCANO taxis with commas, for example ids 5 and 9 give "5,9". Returns ""
   * when there is no CERCANO entry or it has no taxis.
   */
  public String getListaTaxis() {
    String ids = "";

    if (taxisPorTipo.get(TipoTaxi.CERCANO) != null) {
      for (TaxiCercanoDto taxiCercano : taxisPorTipo.get(TipoTaxi.CERCANO).getTaxisCercanos()) {
        ids += taxiCercano.getTaxi().getId() + ",";
      }
    }
    if (ids.equals("")) {
      return ids;
    } else {
      // Drops the trailing comma left by the loop.
      return ids.substring(0, ids.length() - 1);
    }
  }

}
