package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the taxi backend's data: the in-memory store behind {@link Backend}, seeded from the
 * data file. The nested records carry the field names of the app's model classes, as Gson reads
 * them; fields marked transient stay on the server.
 */
final class Store {

    static final Gson GSON = new Gson();
    static final List<String> ABIERTOS = Arrays.asList(
            "ELIGIENDO_TAXI", "TAXI_SELECCIONADO", "TAXI_CONFIRMADO", "TAXI_EN_ORIGEN", "TAXI_CON_PASAJERO");

    static class Conductor { long id; String nombre, apellido, imagen; Date alta; transient int viajes, rechazados; }
    static class Vehiculo { String numeroLicencia, dominio, modelo, imagen1, imagen2; }
    static class Taxi { Long id; Conductor conductor; Vehiculo vehiculo; Double latitude, longitude; transient boolean activo; }
    static class Usuario { long id; String usuario, authToken, gcmToken; }
    static class Pasajero { long id; Usuario usuario; double reputacion; Date fechaHabilitado; String razonDeshabilitacion; }
    static class MotivoCalificacion { Long id; String nombre; boolean requiereDescripcion; }
    static class MotivoCancelacion { transient long id; String nombre, tipo; }
    static class Calificacion {
        int calificacion; MotivoCalificacion motivo; String descripcionMotivoCalificacion; Date fecha;
        transient long conductorId;
    }
    static class Cancelacion { MotivoCancelacion motivoCancelacion; String descripcion; boolean afectaReputacionPasajero; Date fecha; }
    static class Favorito { Long id; Conductor conductor; String nombre, comentario; Date fecha; transient long pasajeroId; }
    static class Trip {
        Long id; String estado; Taxi taxi;
        String startStreet, startNumber, startDescription; double startLatitude, startLongitude;
        String endStreet, endNumber, endDescription; double endLatitude, endLongitude;
        Date tripStart, tripFinish; Calificacion calificacionTrip; Cancelacion cancelacionTrip; Favorito favorito;
        boolean destacarNuevo; int mensajesNoLeidos;
        transient long pasajeroId;
    }
    static class Mensaje { Long id; long idTrip, idEmisor; String texto, tipo; Date fecha, leido; }
    static class MensajePredefinido { Long id; String texto, tipo; int usos; }
    static class Ubicacion { String descripcion, direccion; double latitud, longitud; }
    static class Localidad { long id; String nombre, provincia; Tarifa tarifa; }
    static class Tarifa { double valorDistancia, valorBandera; int distanciaMetros; }
    static class Interes { long id; Taxi taxi; Date inicio, fin; boolean rechazado; }
    static class ViajeEnEspera {
        Long id; Trip trip; Date fechaCreacion, fechaModificacion; String estado; List<Taxi> interesados;
        String listaTaxisCercanos; Date esperaDesde, esperaHasta; boolean notificaPasajero;
        transient List<Interes> intereses = new ArrayList<>();
    }
    static class TaxiCercanoDto {
        Taxi taxi; double distancia, reputacion;
        int cantidadViajes, malasCalificaciones, cantidadCalificaciones, cantidadFavoritos;
        Date inicioEspera, finEspera; Long idTaxiInteresado; String tipoTaxi; int cantidadRechazados;
    }
    static class TaxisCercanosYFueraRangoDto { List<TaxiCercanoDto> taxisCercanos = new ArrayList<>(); int cantidadTaxisFueraRango; String tipoTaxi; }
    static class TaxiInfo {
        String nombre, apellido, imagen, dominio, modelo, numeroLicencia, imagen1, imagen2;
        double reputacion; int cantidadViajes, malasCalificaciones, cantidadCalificaciones, cantidadFavoritos;
        boolean recomendaciones, favoritoDelPasajero; long idFavorito; int cantidadRechazados; Date altaConductor;
    }
    static class BloqueoInfo {
        double porcentajeMaximo; int cancelacionesRestantes, viajesMinimo, cancelados, totales;
        boolean advertencia; String advertenciaText;
    }

    /** A reply other than 200 with a text the app shows. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private long seq = 1000;
    final JsonObject data;
    final Map<Long, Conductor> conductores = new LinkedHashMap<>();
    final Map<Long, Taxi> taxis = new LinkedHashMap<>();
    final List<Localidad> localidades;
    final List<MotivoCalificacion> motivosCalificacion;
    final List<MotivoCancelacion> motivosCancelacion;
    final List<MensajePredefinido> predefinidos;
    final List<Calificacion> calificaciones = new ArrayList<>();
    final Map<Long, Pasajero> pasajeros = new LinkedHashMap<>();
    final Map<String, Pasajero> sesiones = new HashMap<>();
    Pasajero ultimo;
    final Map<Long, Trip> trips = new LinkedHashMap<>();
    final Map<Long, Favorito> favoritos = new LinkedHashMap<>();
    final List<Mensaje> mensajes = new ArrayList<>();
    final Map<Long, ViajeEnEspera> esperas = new HashMap<>();

    Store(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = GSON.fromJson(r, JsonObject.class);
        }
        localidades = GSON.fromJson(data.get("localidades"), new TypeToken<List<Localidad>>() {}.getType());
        motivosCalificacion = GSON.fromJson(data.get("motivosCalificacion"), new TypeToken<List<MotivoCalificacion>>() {}.getType());
        motivosCancelacion = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("motivosCancelacion")) {
            MotivoCancelacion m = GSON.fromJson(e, MotivoCancelacion.class);
            m.id = e.getAsJsonObject().get("id").getAsLong();
            motivosCancelacion.add(m);
        }
        predefinidos = GSON.fromJson(data.get("mensajesPredefinidos"), new TypeToken<List<MensajePredefinido>>() {}.getType());
        for (JsonElement e : data.getAsJsonArray("conductores")) {
            JsonObject o = e.getAsJsonObject();
            Conductor c = GSON.fromJson(o, Conductor.class);
            c.viajes = o.get("viajes").getAsInt();
            c.rechazados = o.get("rechazados").getAsInt();
            conductores.put(c.id, c);
            for (JsonElement ce : o.getAsJsonArray("calificaciones")) {
                JsonObject co = ce.getAsJsonObject();
                Calificacion k = GSON.fromJson(co, Calificacion.class);
                k.conductorId = c.id;
                k.motivo = co.has("idMotivo") ? motivoCalificacion(co.get("idMotivo").getAsLong()) : null;
                calificaciones.add(k);
            }
        }
        for (JsonElement e : data.getAsJsonArray("taxis")) {
            JsonObject o = e.getAsJsonObject();
            Taxi t = GSON.fromJson(o, Taxi.class);
            t.conductor = conductores.get(o.get("idConductor").getAsLong());
            t.activo = o.get("activo").getAsBoolean();
            taxis.put(t.id, t);
        }
    }

    private long id() { return ++seq; }

    private double num(String key) { return data.get(key).getAsDouble(); }

    private JsonObject bloqueoCfg() { return data.getAsJsonObject("bloqueo"); }

    static <T> T found(T value, String what) {
        if (value == null) throw new Fail(404, "No existe " + what);
        return value;
    }

    // ---- passengers

    Pasajero pasajero(String idOrEmail) {
        if (idOrEmail.matches("\\d+")) return found(pasajeros.get(Long.parseLong(idOrEmail)), "el pasajero " + idOrEmail);
        for (Pasajero p : pasajeros.values()) if (p.usuario.usuario.equalsIgnoreCase(idOrEmail)) return p;
        throw new Fail(404, "No existe el pasajero " + idOrEmail);
    }

    Pasajero crearPasajero(String email) {
        for (Pasajero p : pasajeros.values()) if (p.usuario.usuario.equalsIgnoreCase(email)) return p;
        Pasajero p = new Pasajero();
        p.id = id();
        p.usuario = new Usuario();
        p.usuario.id = id();
        p.usuario.usuario = email;
        p.usuario.authToken = UUID.randomUUID().toString();
        pasajeros.put(p.id, p);
        return p;
    }

    /** Remembers the passenger for its session cookie (the auth token) and as the latest one seen. */
    String sesion(Pasajero p) {
        sesiones.put(p.usuario.authToken, p);
        ultimo = p;
        return p.usuario.authToken;
    }

    Pasajero ver(Pasajero p) {
        BloqueoInfo b = bloqueo(p);
        p.reputacion = b.totales == 0 ? 0 : Math.round(b.cancelados * 1000.0 / b.totales) / 10.0;
        return p;
    }

    boolean bloqueado(Pasajero p) {
        return p.fechaHabilitado != null && p.fechaHabilitado.after(new Date());
    }

    private boolean cuentaCancelacion(Trip t) {
        return "CANCELADO".equals(t.estado) && t.cancelacionTrip != null && t.cancelacionTrip.afectaReputacionPasajero;
    }

    private boolean excede(int cancelados, int totales) {
        return totales >= bloqueoCfg().get("viajesMinimo").getAsInt()
                && cancelados * 100.0 / totales > bloqueoCfg().get("porcentajeMaximo").getAsDouble();
    }

    /** The cancellation figures of the passenger's own trips: finished ones and those it cancelled. */
    BloqueoInfo bloqueo(Pasajero p) {
        BloqueoInfo b = new BloqueoInfo();
        for (Trip t : tripsDe(p.id)) {
            if ("TERMINADO".equals(t.estado)) b.totales++;
            else if (cuentaCancelacion(t)) { b.totales++; b.cancelados++; }
        }
        b.porcentajeMaximo = bloqueoCfg().get("porcentajeMaximo").getAsDouble();
        b.viajesMinimo = bloqueoCfg().get("viajesMinimo").getAsInt();
        while (b.cancelacionesRestantes < 100
                && !excede(b.cancelados + b.cancelacionesRestantes + 1, b.totales + b.cancelacionesRestantes + 1)) {
            b.cancelacionesRestantes++;
        }
        int n = b.cancelacionesRestantes;
        b.advertencia = !bloqueado(p) && b.cancelados > 0 && n <= bloqueoCfg().get("avisoRestantes").getAsInt();
        if (b.advertencia) {
            b.advertenciaText = n == 0 ? "Si cancelás un viaje más, tu cuenta será suspendida."
                    : "Podés cancelar " + n + (n == 1 ? " viaje más" : " viajes más") + " antes de que tu cuenta sea suspendida.";
        }
        return b;
    }

    List<Trip> tripsDe(long pasajeroId) {
        List<Trip> out = new ArrayList<>();
        for (Trip t : trips.values()) if (t.pasajeroId == pasajeroId) out.add(t);
        out.sort(Comparator.comparing((Trip t) -> t.id).reversed());
        return out;
    }

    Trip abierto(long pasajeroId) {
        for (Trip t : tripsDe(pasajeroId)) if (ABIERTOS.contains(t.estado)) return t;
        return null;
    }

    boolean nuevo(Trip t) { return "TERMINADO".equals(t.estado) && t.calificacionTrip == null; }

    List<Ubicacion> ultimasUbicaciones(long pasajeroId) {
        Map<String, Ubicacion> out = new LinkedHashMap<>();
        for (Trip t : tripsDe(pasajeroId)) {
            Ubicacion u = new Ubicacion();
            u.direccion = (t.endStreet + " " + (t.endNumber == null ? "" : t.endNumber)).trim();
            u.descripcion = t.endDescription;
            u.latitud = t.endLatitude;
            u.longitud = t.endLongitude;
            out.putIfAbsent(u.direccion, u);
        }
        return new ArrayList<>(out.values()).subList(0, Math.min(10, out.size()));
    }

    // ---- trips

    Trip trip(long id) { return found(trips.get(id), "el viaje " + id); }

    /** The trip as the app reads it, with the figures that depend on the rest of the store. */
    Trip ver(Trip t) {
        t.favorito = t.taxi == null ? null : favoritoDe(t.pasajeroId, t.taxi.conductor.id);
        t.destacarNuevo = nuevo(t);
        t.mensajesNoLeidos = 0;
        for (Mensaje m : mensajes) if (m.idTrip == t.id && !"P".equals(m.tipo) && m.leido == null) t.mensajesNoLeidos++;
        return t;
    }

    Trip crearTrip(long pasajeroId, JsonObject o) {
        Trip t = GSON.fromJson(o, Trip.class);
        t.id = id();
        t.pasajeroId = pasajeroId;
        t.estado = "ELIGIENDO_TAXI";
        t.taxi = null;
        t.calificacionTrip = null;
        t.cancelacionTrip = null;
        t.tripStart = new Date();
        t.tripFinish = null;
        trips.put(t.id, t);
        return t;
    }

    void esperandoTaxi(Trip t) {
        if (!"ELIGIENDO_TAXI".equals(t.estado)) throw new Fail(409, "El viaje no está esperando un taxi");
    }

    void conTaxi(Trip t) {
        if (t.taxi == null) throw new Fail(409, "El viaje no tiene taxi");
    }

    Trip elegirTaxi(Trip t, Taxi x, String estado) {
        esperandoTaxi(t);
        t.taxi = x;
        t.estado = estado;
        return t;
    }

    /** Cancels the trip; a passenger's cancellation of a trip that had a taxi counts for blocking. */
    Trip cancelar(Trip t, boolean porPasajero, Long idMotivo, String descripcion) {
        Cancelacion c = new Cancelacion();
        String tipo = porPasajero ? "PASAJERO" : "TAXISTA";
        for (MotivoCancelacion m : motivosCancelacion) {
            if (idMotivo != null ? m.id == idMotivo : tipo.equals(m.tipo)) { c.motivoCancelacion = m; break; }
        }
        if (idMotivo != null) found(c.motivoCancelacion, "el motivo de cancelación " + idMotivo);
        c.descripcion = descripcion;
        c.afectaReputacionPasajero = porPasajero && t.taxi != null;
        c.fecha = new Date();
        t.cancelacionTrip = c;
        t.estado = "CANCELADO";
        t.tripFinish = c.fecha;
        ViajeEnEspera v = esperas.get(t.id);
        if (v != null && "EN_ESPERA".equals(v.estado)) v.estado = "FINALIZADO";
        if (porPasajero) {
            Pasajero p = pasajeros.get(t.pasajeroId);
            BloqueoInfo b = bloqueo(p);
            if (excede(b.cancelados, b.totales)) {
                p.fechaHabilitado = new Date(System.currentTimeMillis() + (long) (bloqueoCfg().get("horas").getAsDouble() * 3600000));
                p.razonDeshabilitacion = bloqueoCfg().get("razon").getAsString();
            }
        }
        return t;
    }

    String compartir(Trip t) {
        StringBuilder s = new StringBuilder("Estoy viajando");
        if (t.taxi != null) {
            s.append(" en el taxi de ").append(t.taxi.conductor.nombre).append(' ').append(t.taxi.conductor.apellido)
                    .append(" (licencia ").append(t.taxi.vehiculo.numeroLicencia)
                    .append(", dominio ").append(t.taxi.vehiculo.dominio).append(')');
        }
        return s.append(" desde ").append(t.startStreet).append(' ').append(t.startNumber)
                .append(" hasta ").append(t.endStreet).append(' ').append(t.endNumber).append('.').toString();
    }

    Calificacion calificar(Trip t, JsonObject o) {
        Calificacion c = new Calificacion();
        c.calificacion = o.get("calificacion").getAsInt();
        if (o.has("motivoCalificacion") && o.get("motivoCalificacion").isJsonObject()) {
            c.motivo = motivoCalificacion(o.getAsJsonObject("motivoCalificacion").get("id").getAsLong());
        }
        c.descripcionMotivoCalificacion = o.has("descripcionMotivoCalificacion") ? o.get("descripcionMotivoCalificacion").getAsString() : null;
        c.fecha = new Date();
        if (t.taxi != null) c.conductorId = t.taxi.conductor.id;
        calificaciones.remove(t.calificacionTrip);
        calificaciones.add(c);
        t.calificacionTrip = c;
        return c;
    }

    MotivoCalificacion motivoCalificacion(long id) {
        for (MotivoCalificacion m : motivosCalificacion) if (m.id == id) return m;
        throw new Fail(404, "No existe el motivo de calificación " + id);
    }

    // ---- waiting for taxis

    /** The trip's wait while it runs; a wait past its end is EXPIRADO. */
    ViajeEnEspera espera(Trip t) {
        ViajeEnEspera v = esperas.get(t.id);
        if (v == null) return null;
        if ("EN_ESPERA".equals(v.estado) && v.esperaHasta.before(new Date())) v.estado = "EXPIRADO";
        return "EN_ESPERA".equals(v.estado) ? v : null;
    }

    ViajeEnEspera registrarEspera(Trip t, int minutos, String lista, boolean notifica) {
        esperandoTaxi(t);
        ViajeEnEspera v = new ViajeEnEspera();
        v.id = id();
        v.trip = t;
        v.fechaCreacion = v.fechaModificacion = v.esperaDesde = new Date();
        v.esperaHasta = new Date(System.currentTimeMillis() + minutos * 60000L);
        v.estado = "EN_ESPERA";
        v.listaTaxisCercanos = lista;
        v.notificaPasajero = notifica;
        esperas.put(t.id, v);
        return v;
    }

    List<Interes> interesados(ViajeEnEspera v) {
        List<Interes> out = new ArrayList<>();
        Date now = new Date();
        for (Interes i : v.intereses) if (!i.rechazado && i.fin.after(now)) out.add(i);
        return out;
    }

    ViajeEnEspera ver(ViajeEnEspera v) {
        ver(v.trip);
        v.interesados = new ArrayList<>();
        for (Interes i : interesados(v)) v.interesados.add(i.taxi);
        return v;
    }

    Interes interes(Trip t, long id) {
        ViajeEnEspera v = found(esperas.get(t.id), "la espera del viaje " + t.id);
        for (Interes i : v.intereses) if (i.id == id) return i;
        throw new Fail(404, "No existe el taxi interesado " + id);
    }

    Interes mostrarInteres(Trip t, Taxi x) {
        ViajeEnEspera v = espera(t);
        if (v == null) throw new Fail(409, "El viaje no está esperando taxis");
        Interes i = new Interes();
        i.id = id();
        i.taxi = x;
        i.inicio = new Date();
        i.fin = new Date(i.inicio.getTime() + (long) (num("minutosInteres") * 60000));
        v.intereses.add(i);
        v.fechaModificacion = i.inicio;
        return i;
    }

    Trip aceptarInteresado(Trip t, Taxi x, Interes i) {
        elegirTaxi(t, x, "TAXI_CONFIRMADO");
        esperas.get(t.id).estado = "TOMADO";
        return t;
    }

    // ---- taxis

    Taxi taxi(long id) { return found(taxis.get(id), "el taxi " + id); }

    Conductor conductor(long id) { return found(conductores.get(id), "el conductor " + id); }

    static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Active taxis with no trip under way. */
    List<Taxi> libres() {
        List<Taxi> out = new ArrayList<>();
        for (Taxi x : taxis.values()) {
            boolean ocupado = false;
            for (Trip t : trips.values()) ocupado |= t.taxi == x && ABIERTOS.contains(t.estado);
            if (x.activo && !ocupado) out.add(x);
        }
        return out;
    }

    double rango() { return num("rangoMetros"); }

    TaxiCercanoDto dto(Taxi x, double lat, double lng, String tipo) {
        TaxiCercanoDto d = new TaxiCercanoDto();
        TaxiInfo i = info(x, null);
        d.taxi = x;
        d.distancia = Math.round(distancia(lat, lng, x.latitude, x.longitude));
        d.reputacion = i.reputacion;
        d.cantidadViajes = i.cantidadViajes;
        d.malasCalificaciones = i.malasCalificaciones;
        d.cantidadCalificaciones = i.cantidadCalificaciones;
        d.cantidadFavoritos = i.cantidadFavoritos;
        d.cantidadRechazados = i.cantidadRechazados;
        d.tipoTaxi = tipo;
        return d;
    }

    /** Nearest first; with range > 0 only those within it, the others counted as out of range. */
    TaxisCercanosYFueraRangoDto cercanos(List<Taxi> lista, double lat, double lng, double rango, String tipo, int start, int max) {
        TaxisCercanosYFueraRangoDto r = new TaxisCercanosYFueraRangoDto();
        r.tipoTaxi = tipo;
        List<TaxiCercanoDto> todos = new ArrayList<>();
        for (Taxi x : lista) {
            TaxiCercanoDto d = dto(x, lat, lng, tipo);
            if (rango > 0 && d.distancia > rango) r.cantidadTaxisFueraRango++;
            else todos.add(d);
        }
        todos.sort(Comparator.comparingDouble(d -> d.distancia));
        r.taxisCercanos = pagina(todos, start, max);
        return r;
    }

    static <T> List<T> pagina(List<T> l, int start, int max) {
        return new ArrayList<>(l.subList(Math.min(start, l.size()), Math.min(start + max, l.size())));
    }

    List<Calificacion> calificacionesDe(long conductorId, boolean conComentario, boolean malas) {
        List<Calificacion> out = new ArrayList<>();
        for (Calificacion c : calificaciones) {
            if (c.conductorId != conductorId) continue;
            if (conComentario && (c.descripcionMotivoCalificacion == null || c.descripcionMotivoCalificacion.trim().isEmpty())) continue;
            if (malas && c.motivo == null) continue;
            out.add(c);
        }
        out.sort(Comparator.comparing((Calificacion c) -> c.fecha).reversed());
        return out;
    }

    /** The driver's figures; a bad rating is one given with a reason, as the app asks for the worst face. */
    TaxiInfo info(Taxi x, Pasajero p) {
        Conductor c = x.conductor;
        TaxiInfo i = new TaxiInfo();
        i.nombre = c.nombre;
        i.apellido = c.apellido;
        i.imagen = c.imagen;
        i.altaConductor = c.alta;
        i.dominio = x.vehiculo.dominio;
        i.modelo = x.vehiculo.modelo;
        i.numeroLicencia = x.vehiculo.numeroLicencia;
        i.imagen1 = x.vehiculo.imagen1;
        i.imagen2 = x.vehiculo.imagen2;
        List<Calificacion> todas = calificacionesDe(c.id, false, false);
        double suma = 0;
        for (Calificacion k : todas) suma += k.calificacion;
        i.cantidadCalificaciones = todas.size();
        i.reputacion = todas.isEmpty() ? 0 : suma / todas.size();
        i.malasCalificaciones = calificacionesDe(c.id, false, true).size();
        i.recomendaciones = !calificacionesDe(c.id, true, false).isEmpty();
        i.cantidadViajes = c.viajes;
        for (Trip t : trips.values()) if (t.taxi != null && t.taxi.conductor == c && "TERMINADO".equals(t.estado)) i.cantidadViajes++;
        for (Favorito f : favoritos.values()) if (f.conductor.id == c.id) i.cantidadFavoritos++;
        i.cantidadRechazados = c.rechazados;
        Favorito f = p == null ? null : favoritoDe(p.id, c.id);
        i.favoritoDelPasajero = f != null;
        i.idFavorito = f == null ? 0 : f.id;
        return i;
    }

    // ---- favourites

    Favorito favorito(long id) { return found(favoritos.get(id), "el favorito " + id); }

    Favorito favoritoDe(long pasajeroId, long conductorId) {
        for (Favorito f : favoritos.values()) if (f.pasajeroId == pasajeroId && f.conductor.id == conductorId) return f;
        return null;
    }

    List<Favorito> favoritosDe(long pasajeroId) {
        List<Favorito> out = new ArrayList<>();
        for (Favorito f : favoritos.values()) if (f.pasajeroId == pasajeroId) out.add(f);
        out.sort(Comparator.comparing((Favorito f) -> f.id).reversed());
        return out;
    }

    /** Adds the driver as the passenger's favourite, or updates the one it already has. */
    Favorito guardarFavorito(Favorito f, Pasajero p, JsonObject o) {
        if (f == null) {
            f = favoritoDe(p.id, o.getAsJsonObject("conductor").get("id").getAsLong());
        }
        if (f == null) {
            f = new Favorito();
            f.id = id();
            f.pasajeroId = p.id;
            f.conductor = conductor(o.getAsJsonObject("conductor").get("id").getAsLong());
            f.fecha = new Date();
            favoritos.put(f.id, f);
        }
        f.nombre = o.has("nombre") ? o.get("nombre").getAsString() : null;
        f.comentario = o.has("comentario") ? o.get("comentario").getAsString() : null;
        return f;
    }

    // ---- chat

    /**
     * Adds a message. The app sends back the last date it holds as "d" and Gson's default date
     * format keeps whole seconds, so dates are kept in whole seconds, each after the trip's last one.
     */
    Mensaje mensaje(Trip t, long idEmisor, String tipo, String texto) {
        long fecha = System.currentTimeMillis() / 1000 * 1000;
        for (Mensaje m : mensajes) if (m.idTrip == t.id) fecha = Math.max(fecha, m.fecha.getTime() + 1000);
        Mensaje m = new Mensaje();
        m.id = id();
        m.idTrip = t.id;
        m.idEmisor = idEmisor;
        m.tipo = tipo;
        m.texto = texto;
        m.fecha = new Date(fecha);
        mensajes.add(m);
        return m;
    }

    List<Mensaje> mensajes(long tripId, long desde) {
        List<Mensaje> out = new ArrayList<>();
        for (Mensaje m : mensajes) if (m.idTrip == tripId && m.fecha.getTime() > desde) out.add(m);
        return out;
    }

    Mensaje mensaje(long id) {
        for (Mensaje m : mensajes) if (m.id == id) return m;
        throw new Fail(404, "No existe el mensaje " + id);
    }

    List<MensajePredefinido> predefinidos(String tipo) {
        List<MensajePredefinido> out = new ArrayList<>();
        for (MensajePredefinido m : predefinidos) if (m.tipo.equalsIgnoreCase(tipo)) out.add(m);
        out.sort(Comparator.comparingInt((MensajePredefinido m) -> -m.usos).thenComparing(m -> m.id));
        return out;
    }

    MensajePredefinido predefinido(long id) {
        for (MensajePredefinido m : predefinidos) if (m.id == id) return m;
        throw new Fail(404, "No existe el mensaje predefinido " + id);
    }

    // ---- localities, fares, version

    Localidad localidad(String nombre) {
        for (Localidad l : localidades) {
            if (l.nombre.equalsIgnoreCase(nombre) || (l.nombre + "-" + l.provincia).equalsIgnoreCase(nombre)) return l;
        }
        throw new Fail(404, "No existe la localidad " + nombre);
    }

    /** Flag fall plus the price of each whole step of metres. */
    double tarifa(long idLocalidad, int metros) {
        for (Localidad l : localidades) {
            if (l.id == idLocalidad) {
                return l.tarifa.valorBandera + (metros / l.tarifa.distanciaMetros) * l.tarifa.valorDistancia;
            }
        }
        throw new Fail(404, "No existe la localidad " + idLocalidad);
    }

    static int compararVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? numero(x[i]) : 0;
            int q = i < y.length ? numero(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int numero(String parte) {
        String digitos = parte.replaceAll("^(\\d*).*$", "$1");
        return digitos.isEmpty() ? 0 : Integer.parseInt(digitos);
    }
}
