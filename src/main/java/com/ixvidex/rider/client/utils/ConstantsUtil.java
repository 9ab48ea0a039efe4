/*
 * Shared integer codes and string keys for the rider client. They cover result codes, trip status
 * codes, the preferences file name and its keys, names of data collections, version and update
 * setting keys, and job status codes. PrefsUtil reads and writes the preference file and several
 * of the keys defined here.
 */
package com.ixvidex.rider.client.utils;

public class ConstantsUtil {
    /**
     * FAILURE_RESULT and USE_ADDRESS_NAME share the value 1, so a bare int does not tell which set
     * of codes it belongs to.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final int INTERNAL = 1566;

    public static final int USE_ADDRESS_NAME = 1;
    public static final int USE_ADDRESS_LOCATION = 2;

    //-----------Estados-----------------
    public static final String ESTADO = "estado";
    public static final int LIBRE = 1;
    public static final int OCUPADO = 2;
    public static final int ASIGNADO = 3;
    public static final int ACEPTADO = 4;
    public static final int CANCELADO = 5;
    public static final int FINALIZADO = 6;
    public static final int FUERA_DE_FRECUENCIA = 7;
    public static final int GPS_APAGADO = 8;
    public static final int BAJA_PRECISION = 9;
    public static final int COBRANDO = 10;
    public static final int CALIFICANDO = 11;
    public static final int SIN_MOVILES_DISPONIBLES = 13;
    //-----------Prefs-----------------
    public static final String PREFS = "taxi-prefs.xml";
    public static final String PREFS_LATITUDE = "lat";
    public static final String PREFS_LONGITUDE = "lng";
    public static final String PREFS_VIAJE_ID   = "viaje_id";
    public static final String PREFS_MOVIL_ID   = "movil_id";
    public static final String PREFS_CHOFER_ID = "chofer_id";
    public static final String PREFS_GLOBAL_NOTIFICATION = "global_notification";
    public static final String PREFS_GLOBAL_NOTIFICATION_MESSAGE = "global_notification_message";
    public static final String PREFS_GLOBAL_NOTIFICATION_TITLE = "global_notification_title";

    public static final String TABLE_LUGARES = "lugares";

    public static final long CACHE_EXPIRATION = 7200; //2horas

    /**
     * Keys for two opposite corners of a map area, each stored as a separate latitude and
     * longitude value.
     */
    public static final String AREA_BOTTOM_LEFT_LAT = "map_area_bottom_left_lat";
    public static final String AREA_BOTTOM_LEFT_LNG = "map_area_bottom_left_lng";
    public static final String AREA_TOP_RIGHT_LAT = "map_area_top_right_lat";
    public static final String AREA_TOP_RIGHT_LNG = "map_area_top_right_lng";

    public static final String ROOM ="room";
    public static final String MESSAGES ="message";

    public static final String QUEUE = "sync-queue";

    public static final String TENANTS = "tenants";
    public static final String USERS = "clientes_moviles";
    public static final String PLACES = "clientes_lugares";
    public static final String MOVILES = "moviles";
    public static final String VIAJES_FINALIZADOS = "viajes_finalizados";
    public static final String VIAJES_CALIFICACION = "viajes_calificados";
    public static final String VIAJES = "viajes";
    public static final String JOBS = "_Jobs";
    public static final String CONVERSATIONS = "conversations";
    public static final String CHATS = "chat";
    /**
     * DRIVERS and CHOFERES below hold the same string, so both names refer to the same key.
     */
    public static final String DRIVERS = "chofer";
    public static final String MESSAGES_CHAT = "messages";
    public static final String MEMBERS = "members.";

    public static final String INSTANCE_TOKEN = "token";

    /**
     * Keys for the minimum app version, its timestamp and the day count. PrefsUtil stores each as
     * a long that defaults to 0.
     */
    public static final String VERSION_MIN = "min_version_rider_app";
    public static final String TIMESTAMP_UPDATE = "date_version_rider_app";
    public static final String DAYS_TO_UPDATE = "days_to_update";

    public static final String TOPIC_NEWS = "news";
    /**
     * Job status codes 1 to 8. They overlap in value with the status codes above, so the two sets
     * must not be mixed.
     */
    public static final int JOB_STATUS_WAITING = 1;
    public static final int JOB_STATUS_ASSIGNED = 2;
    public static final int JOB_STATUS_ACTIVE = 3;
    public static final int JOB_STATUS_DONE = 4;
    public static final int JOB_STATUS_CANCELLED = 5;
    public static final int JOB_STATUS_ONWAY = 6;
    public static final int JOB_STATUS_JOBFINISHED = 7;
    public static final int JOB_STATUS_DRIVER_DECLINE = 8;

    public static final String ACTIVE_RIDES = "active_rides";

    /**
     * PrefsUtil stores this as a long and returns 30 when it is unset.
     */
    public static final String SECONDS_TO_UPDATE = "location_report_seg_fastest";
    public static final String CHOFERES = "chofer";

    public static final String SUGERENCIAS = "sugerencias";


}
