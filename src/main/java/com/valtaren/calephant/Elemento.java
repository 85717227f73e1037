/*
 * Models one calendar event and moves it between a database row, a JSON object and in-memory
 * copies. fromCursor reads a row through the EventTable column names and passes every value it
 * reads to the long constructor. getContentValues writes those same columns back, and toJson emits
 * a similar set of keys. Equality and hashing rest on getComparable, a dot-joined string of the
 * core fields. compareTo orders only by start day and then start minute. Recurrence exclusions are
 * kept in excepciones as |day| tokens, which isValid checks for a given day.
 */
package com.valtaren.calephant;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.valtaren.calephant.EventosDbHelper.EventTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is public and mutable, so callers can bypass the setters. The getters that swap null
 * for an empty string only guard reads made through them.
 */
public class Elemento implements Serializable, Comparable<Elemento>{
    /**
     * No method here reads these from a row or writes them to a row or to JSON. Only fromElemento
     * copies them, so they stay 0 on objects built by either constructor.
     */
    public long inicioOriginal = 0, finalOriginal = 0;
    /**
     * Boxed flags that default to false. Only fromElemento carries them over, and neither the
     * database values nor the JSON include them.
     */
    public Boolean hasAlarm=false;
    public Boolean hasAtendee=false;
	/**
	 * allDay and instanceId are set by no method here and are not persisted, so they keep these
	 * defaults unless a caller assigns them.
	 */
	public int allDay = 0;
	public long  instanceId = -1;
	public String asunto = "";
    /**
     * Start and end are each a day number plus a minute count. compareTo orders by the day first
     * and uses the minute only to break ties.
     */
    public int tipo = 0, inicioDias = 0, finalDias = 0, inicioMins = 0,
			finalMins = 0;
    public String repeticiones = "";
	/**
	 * These default to -1 when an object is built with the no-argument constructor. fromCursor
	 * overwrites them with whatever the row stores.
	 */
	public int inicio_repeticiones = -1, final_repeticiones = -1,  num_repeticiones = -1;
    public int color = 0xBB00FF00;
	public String ubicacion = "", descripcion = "", participantes = "";
	// The server keys of the alarm slots are those toJson writes.
	@SerializedName("alarma") public String alarmas = "";
	@SerializedName("alarma2") public String alarmas2 = "";
	@SerializedName("alarma3") public String alarmas3 = "";
	@SerializedName("alarma4") public String alarmas4 = "";
	@SerializedName("alarma5") public String alarmas5 = "";
	public String sound = "",icon="";
	public String autodestruccion="";
    /**
     * Persisted and sent in JSON, but left out of getComparable, so changing it never makes two
     * otherwise identical events unequal.
     */
    public int sincronizado = 0;
	/**
	 * Filled from the row, and it leads the getComparable string, so two events with the same
	 * content but different ids are not equal. Neither getContentValues nor toJson writes it.
	 */
	public long id = 0;
    /**
     * No method here reads or writes updatedAt.
     */
    public String updatedAt = "";
    //Elementos para sincronizacion de parse en background
    public String objectId = "";
    /**
     * Both values are persisted and sent in JSON. Only parseDeleted is part of getComparable, so a
     * change to parseSync alone leaves equality unchanged.
     */
    public int parseSync = 0;
    public int parseDeleted = 0;
    //Campos libres para guardar datos adicionales sin modificar la base
    public String custom1 = "";
    public String custom2 = "";
    public String custom3 = "";
    /**
     * accountType, readOnly and rrule are set by no constructor or copy method here and are not
     * written to the row or JSON.
     */
    public String accountType = "";
    public int readOnly = 0;
    public String rrule = "";
    public String excepciones = ""; //Dias excluidos de eventos recurrentes, en formato |dia|

	public Elemento() {
	}

	/**
	 * The parameters go start day, start minute, end day, end minute, which is not the order the
	 * fields are declared in. Fields missing from the list, such as inicioOriginal, hasAlarm,
	 * allDay and rrule, keep their declared defaults.
	 */
	public Elemento(String asunto, int tipo, int inicioDias, int inicioMins,
			int finalDias, int finalMins, String repeticiones,
			int inicio_repeticiones, int final_repeticiones,
			int num_repeticiones, int color, String ubicacion,
			String descripcion, String participantes, String alarmas, 
            String alarmas2, String alarmas3, String alarmas4, String alarmas5,
            String sound, String autodestruccion, String icon, int sincronizado, 
            String objectId, int parseSync, int parseDeleted, String custom1, 
            String custom2, String custom3, String excepciones, long id) {
		super();
		this.asunto = asunto;
		this.tipo = tipo;
		this.ubicacion = ubicacion;
		this.descripcion = descripcion;
		this.inicioDias = inicioDias;
		this.finalDias = finalDias;
		this.inicioMins = inicioMins;
		this.finalMins = finalMins;
		this.repeticiones = repeticiones;
		this.inicio_repeticiones = inicio_repeticiones;
		this.final_repeticiones = final_repeticiones;
		this.num_repeticiones = num_repeticiones;
		this.color = color;
		this.participantes = participantes;
		this.alarmas = alarmas;
		this.alarmas2 = alarmas2;
		this.alarmas3 = alarmas3;
		this.alarmas4 = alarmas4;
		this.alarmas5 = alarmas5;
        this.sound = sound;
        this.autodestruccion = autodestruccion;
        this.icon = icon;
        this.sincronizado = sincronizado;
        this.objectId = objectId;
        this.parseDeleted = parseDeleted;
        this.parseSync = parseSync;
        this.custom1 = custom1;
        this.custom2 = custom2;
        this.custom3 = custom3;
        this.excepciones = excepciones; //Asigno excepciones
		this.id = id;
	}

	/**
	 * Reads the row the cursor already points at and does not move the cursor, so the caller must
	 * position it first. String columns can come back null from the cursor. The exception is the
	 * subject, where the empty-string concatenation turns a SQL NULL into the text "null".
	 */
	public static Elemento fromCursor(Cursor cursor) {
        String asunto = ""+cursor.getString(cursor.getColumnIndex(EventTable.subject));
        String ubicacion = cursor.getString(cursor
                .getColumnIndex(EventTable.location));
        String descripcion = cursor.getString(cursor
                .getColumnIndex(EventTable.description));
        int tipo = cursor.getInt(cursor
                .getColumnIndex(EventTable.type));
        int inicioDias = cursor.getInt(cursor
                .getColumnIndex(EventTable.start));
        int finalDias = cursor.getInt(cursor
                .getColumnIndex(EventTable.end));
        int inicioMins = cursor.getInt(cursor
                .getColumnIndex(EventTable.startMinute));
        int finalMins = cursor.getInt(cursor
                .getColumnIndex(EventTable.endMinute));
        String repeticiones = cursor.getString(cursor
                .getColumnIndex(EventTable.repetitions));
        int inicio_repeticiones = cursor.getInt(cursor
                .getColumnIndex(EventTable.repetitionStart));
        int final_repeticiones = cursor.getInt(cursor
                .getColumnIndex(EventTable.repetitionEnd));
        int num_repeticiones = cursor.getInt(cursor
                .getColumnIndex(EventTable.repetitionCount));
        int color = cursor.getInt(cursor
                .getColumnIndex(EventTable.color));
        String participantes = cursor.getString(cursor
                .getColumnIndex(EventTable.participants));
        String alarmas = cursor.getString(cursor
                .getColumnIndex(EventTable.alarms));
        String alarmas2 = cursor.getString(cursor
                .getColumnIndex(EventTable.alarms2));
        String alarmas3 = cursor.getString(cursor
                .getColumnIndex(EventTable.alarms3));
        String alarmas4 = cursor.getString(cursor
                .getColumnIndex(EventTable.alarms4));
        String alarmas5 = cursor.getString(cursor
                .getColumnIndex(EventTable.alarms5));
        String sound = cursor.getString(cursor
                .getColumnIndex(EventTable.sound));
        String icon = cursor.getString(cursor
                .getColumnIndex(EventTable.icon));
        String autodestruccion = cursor.getString(cursor
                .getColumnIndex(EventTable.selfDestruct));
        int sincronizado = cursor.getInt(cursor
                .getColumnIndex(EventTable.synced));
        String objectId = cursor.getString(cursor
                .getColumnIndex(EventTable.objectId));
        int parseSync = cursor.getInt(cursor
                .getColumnIndex(EventTable.parseSync));
        int parseDeleted = cursor.getInt(cursor
                .getColumnIndex(EventTable.deleted));
        long id = cursor.getLong(cursor.getColumnIndex(EventTable.id));
        String custom1 = cursor.getString(cursor
                .getColumnIndex(EventTable.custom1));
        String custom2 = cursor.getString(cursor
                .getColumnIndex(EventTable.custom2));
        String custom3 = cursor.getString(cursor
                .getColumnIndex(EventTable.custom3));
        String excepciones = cursor.getString(cursor
                .getColumnIndex(EventTable.exceptions));
        // Arguments follow the constructor's day, minute, day, minute order for start and end. id
        // is passed last.
        Elemento e = new Elemento(asunto, tipo, inicioDias, inicioMins, finalDias,
                finalMins, repeticiones, inicio_repeticiones, final_repeticiones,
                num_repeticiones, color, ubicacion, descripcion, participantes,
                alarmas, alarmas2, alarmas3, alarmas4, alarmas5, sound, autodestruccion, 
                icon, sincronizado, objectId, parseSync, parseDeleted, custom1, custom2, 
                custom3, excepciones, id);
        return e;
	}
	
	/**
	 * A null original yields a default Elemento rather than null. String fields share references,
	 * which is enough because strings are immutable. objectId, updatedAt, allDay, instanceId,
	 * accountType, readOnly and rrule are not copied and keep their defaults in the result.
	 */
	public static Elemento fromElemento(Elemento original){
        Elemento result = new Elemento();
        if(original!=null){
            // The concatenation builds a new String with the same text, or the text "null" when
            // the original subject is null.
            result.asunto = ""+original.asunto;
            result.tipo = original.tipo;
            result.ubicacion = original.ubicacion;
            result.descripcion = original.descripcion;
            result.inicioOriginal = original.inicioOriginal;
            result.finalOriginal = original.finalOriginal;
            result.inicioDias = original.inicioDias;
            result.finalDias = original.finalDias;
            result.inicioMins = original.inicioMins;
            result.finalMins = original.finalMins;
            result.repeticiones = original.repeticiones;
            result.inicio_repeticiones = original.inicio_repeticiones;
            result.final_repeticiones = original.final_repeticiones;
            result.num_repeticiones = original.num_repeticiones;
            result.color = original.color;
            result.participantes = original.participantes;
            result.alarmas = original.alarmas;
            result.alarmas2 = original.alarmas2;
            result.alarmas3 = original.alarmas3;
            result.alarmas4 = original.alarmas4;
            result.alarmas5 = original.alarmas5;
            result.hasAlarm = original.hasAlarm;
            result.hasAtendee = original.hasAtendee;
            result.sound = original.sound;
            result.autodestruccion = original.autodestruccion;
            result.icon = original.icon;
            result.sincronizado = original.sincronizado;
            result.id = original.id;
            result.parseDeleted = original.parseDeleted;
            result.parseSync = original.parseSync;
            result.custom1 = original.custom1;
            result.custom2 = original.custom2;
            result.custom3 = original.custom3;
            result.excepciones = original.excepciones;
            result.inicioOriginal = original.inicioOriginal;
            result.finalOriginal = original.finalOriginal;
            result.hasAlarm = original.hasAlarm;
            result.hasAtendee = original.hasAtendee;
        }
        return result;
    }
    
    /**
     * Returns false only when day appears as an excluded token. For excepciones "|12|15|", day 15
     * matches "|15|" and is invalid. Day 1 looks for "|1|", which the string does not contain, so
     * it is valid.
     */
    public static boolean isValid(Elemento e, int day){
    	
    	boolean valid = true;
    	
    	// Wrapping the day in bars on both sides stops a short number from matching inside a
    	// longer one, such as 1 inside 12.
    	if(e.excepciones.length()>0 && e.excepciones.contains("|"+day+"|")){
    		valid = false;
    	}
    	
    	return valid;
    }
    
    /**
     * Only the start day and start minute are compared. Two different events that begin on the
     * same day and minute return 0 even when equals is false. For example, day 5 minute 600
     * against day 5 minute 540 gives 1.
     */
    @Override
    public int compareTo(Elemento item) {
        int result = 0;   //Asumimos que es igual
        
        if(getInicioDias() == item.getInicioDias()){ //Si el mismo dia
            if(getInicioMins() == item.getInicioMins()){   //Si el mismo minuto, los consideramos iguales
                result = 0;
            }else{
                if(getInicioMins() < item.inicioMins){   //Antes
                    result = -1;
                }else if(getInicioMins() > item.inicioMins){ //Despues
                    result = 1;
                }
            }
        }else{
            if(getInicioDias() < item.getInicioDias()){    //Antes
                result = -1;
            }else if(getInicioDias() > item.getInicioDias()){ //Despues
                result = 1;
            }
        }
        
        return result;
    }  
    
    /**
     * Equality compares the getComparable strings. Differences in fields left out of that string,
     * such as objectId, sound, autodestruccion, the custom fields or excepciones, do not make two
     * events unequal.
     */
    @Override
    public boolean equals(Object obj) {
        
        boolean equal = true;
        
        if(this == obj){
            equal = true;
        }else{
            if(obj==null || getClass()!= obj.getClass())
                equal = false;
            else{
                Elemento other = (Elemento)obj;
                if(!this.getComparable().contentEquals(other.getComparable()))
                    equal = false;
            }
        }
        return equal;
    }
    
    /**
     * Same test as equals but with no identity, null or class checks, so item must be non-null.
     */
    public boolean esIgual(Elemento item){
        return this.getComparable().contentEquals(item.getComparable());
    }

    /**
     * Slots are numbered 1 to 5. For example, which = 3 returns alarmas3, and any other number
     * returns an empty string. The field is returned as stored, so a slot can come back null,
     * unlike getAlarmas2 to getAlarmas5.
     */
    public String getAlarma(int which){
        String result = "";

        switch(which){
            case 1:
                result = alarmas;
                break;
            case 2:
                result = alarmas2;
                break;
            case 3:
                result = alarmas3;
                break;
            case 4:
                result = alarmas4;
                break;
            case 5:
                result = alarmas5;
                break;
        }
        
        return result;
    }

	/**
	 * Unlike the getters for slots 2 to 5, this returns the field unchanged, so it can be null
	 * after fromCursor.
	 */
	public String getAlarmas() {
		return alarmas;
	}

    public String getAlarmas2() {
        String result = "";

        if(alarmas2!=null)
            result = alarmas2;

        return result;
    }

    public String getAlarmas3() {
        String result = "";

        if(alarmas3!=null)
            result = alarmas3;

        return result;
    }

    public String getAlarmas4() {
        String result = "";

        if(alarmas4!=null)
            result = alarmas4;

        return result;
    }

    public String getAlarmas5() {
        String result = "";

        if(alarmas5!=null)
            result = alarmas5;

        return result;
    }

	public String getAsunto() {
		return asunto;
	}

    public String getAutodestruccion() {
        String result = "";

        if(autodestruccion!=null)
            result = autodestruccion;

        return result;
    }

	public int getColor() {
		return color;
	}

	/**
	 * Null fields appear as the text "null". An event with id 3, subject "Cita" and type 0 starts
	 * "3.Cita.0.". The fields are id, subject, type, both days and minutes, the repetition data,
	 * colour, location, description, participants, the five alarm slots, icon and parseDeleted.
	 */
	public String getComparable() {
        //Incluye el id y la ubicacion en el comparable
        return id + "." + asunto + "." + tipo + "." + inicioDias + "." + finalDias
                + "." + inicioMins + "." + finalMins + "." + repeticiones + "."
                + inicio_repeticiones + "." + final_repeticiones + "." 
                + num_repeticiones + "." + color + "." + ubicacion + "."+ descripcion 
                + "." + participantes + "." + alarmas+ "." + alarmas2 + "." + alarmas3 
                + "." + alarmas4 + "." + alarmas5 + "."+ icon + "." + parseDeleted;
    }
    
    /**
     * Writes the same columns fromCursor reads, except the row id, which is not included. An
     * update made with these values needs the target row chosen separately. inicioOriginal,
     * finalOriginal and the boolean flags are never stored.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();
        cv.put(EventTable.subject, asunto);
        cv.put(EventTable.location, ubicacion);
        cv.put(EventTable.description, descripcion);
        cv.put(EventTable.type, tipo);
        cv.put(EventTable.start, inicioDias);
        cv.put(EventTable.end, finalDias);
        cv.put(EventTable.startMinute, inicioMins);
        cv.put(EventTable.endMinute, finalMins);
        cv.put(EventTable.repetitions, repeticiones);
        cv.put(EventTable.repetitionStart, inicio_repeticiones);
        cv.put(EventTable.repetitionEnd, final_repeticiones);
        cv.put(EventTable.repetitionCount, num_repeticiones);
        cv.put(EventTable.color, color);
        cv.put(EventTable.participants, participantes);
        cv.put(EventTable.alarms, alarmas);
        cv.put(EventTable.alarms2, alarmas2);
        cv.put(EventTable.alarms3, alarmas3);
        cv.put(EventTable.alarms4, alarmas4);
        cv.put(EventTable.alarms5, alarmas5);
        cv.put(EventTable.sound, sound);
        cv.put(EventTable.icon, icon);
        cv.put(EventTable.selfDestruct, autodestruccion);
        cv.put(EventTable.synced, sincronizado);
        cv.put(EventTable.objectId, objectId);
        cv.put(EventTable.parseSync, parseSync);
        cv.put(EventTable.deleted, parseDeleted);
        cv.put(EventTable.custom1, custom1);
        cv.put(EventTable.custom2, custom2);
        cv.put(EventTable.custom3, custom3);
        cv.put(EventTable.exceptions, excepciones);
        return cv;
    }

	public String getDescripcion() {
		return descripcion;
	}

	public int getFinalDias() {
		return finalDias;
	}

	public int getFinalMins() {
		return finalMins;
	}

	public int getFinalReps() {
		return final_repeticiones;
	}
    
    public String getIcon(){
        String result = "";
        if(icon!=null)
            result = icon;
        return result;
    }

	public long getId() {
		return id;
	}

	public int getInicioDias() {
		return inicioDias;
	}

	public int getInicioMins() {
		return inicioMins;
	}

	public int getInicioReps() {
		return inicio_repeticiones;
	}

	public int getNumReps() {
		return num_repeticiones;
	}

	public String getParticipantes() {
		return participantes;
	}

	public String getRepeticiones() {
		return repeticiones;
	}

	public int getSincronizado() {
		return sincronizado;
	}
    
    public String getSound(){
        String result = "";
        if(sound!=null)
            result = sound;
        return result;
    }

	public int getTipo() {
		return tipo;
	}

	public String getUbicacion() {
		return ubicacion;
	}

	/**
	 * Built only from asunto, inicioDias and finalDias, which are all part of getComparable, so
	 * equal events get equal hashes. asunto must be non-null. Example: "a" has hash 97, so day 2
	 * to day 3 gives 31*97 + 20 + 111 = 3138, and int overflow simply wraps.
	 */
	@Override
	public int hashCode() {
		int result = asunto.hashCode();
        result = 31 * result + inicioDias * 10;
		result = result + finalDias * 37;
		return result;
	}
	
	public void setAlarmas(String alarmas) {
		this.alarmas = alarmas;
	}

    public void setAlarmas2(String alarmas2) {
        this.alarmas2 = alarmas2;
    }

    public void setAlarmas3(String alarmas3) {
        this.alarmas3 = alarmas3;
    }

    public void setAlarmas4(String alarmas4) {
        this.alarmas4 = alarmas4;
    }

    public void setAlarmas5(String alarmas5) {
        this.alarmas5 = alarmas5;
    }

	public void setAsunto(String asunto) {
		this.asunto = asunto;
	}

    public void setAutodestruccion(String autodestruccion) {
        this.autodestruccion = autodestruccion;
    }

	public void setColor(int color) {
		this.color = color;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public void setFinalDias(int finalDias) {
		this.finalDias = finalDias;
	}

	public void setFinalMins(int finalMins) {
		this.finalMins = finalMins;
	}

	public void setFinalReps(int repeticiones) {
		this.final_repeticiones = repeticiones;
	}
    
    public void setIcon(String icon) {
        this.icon = icon;
    }

	public void setInicioDias(int inicioDias) {
		this.inicioDias = inicioDias;
	}

	public void setInicioMins(int inicioMins) {
		this.inicioMins = inicioMins;
	}

	public void setInicioReps(int repeticiones) {
		this.inicio_repeticiones = repeticiones;
	}

	public void setNumReps(int numReps) {
		this.num_repeticiones = numReps;
	}

	public void setParticipantes(String participantes) {
		this.participantes = participantes;
	}

	public void setRepeticiones(String repeticiones) {
		this.repeticiones = repeticiones;
	}

	public void setSincronizado(int sincronizado) {
		this.sincronizado = sincronizado;
	}
    
    public void setSound(String sound) {
        this.sound = sound;
    }

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public void setUbicacion(String ubicacion) {
		this.ubicacion = ubicacion;
	}
	
	/**
	 * The keys are the field names in Spanish rather than the database column names. id and
	 * objectId are not sent. If a put throws, the exception is printed and the object is returned
	 * with only the keys added before the failure.
	 */
	public JSONObject toJson() {
		JSONObject elemento_json = new JSONObject();
		try {
			elemento_json.put("asunto", asunto);
			elemento_json.put("inicioDias", inicioDias);
			elemento_json.put("inicioMins",inicioMins);
			elemento_json.put("finalDias", finalDias);
			elemento_json.put("finalMins", finalMins);
			elemento_json.put("tipo", tipo);
			elemento_json.put("ubicacion", ubicacion);
			elemento_json.put("descripcion", descripcion);
			elemento_json.put("color", color);
			elemento_json.put("participantes", participantes);
			elemento_json.put("repeticiones", repeticiones);
			elemento_json.put("num_repeticiones", num_repeticiones);
			elemento_json.put("inicio_repeticiones", inicio_repeticiones);
			elemento_json.put("final_repeticiones", final_repeticiones);
			elemento_json.put("alarma", alarmas);
            elemento_json.put("alarma2", alarmas2);
            elemento_json.put("alarma3", alarmas3);
            elemento_json.put("alarma4", alarmas4);
            elemento_json.put("alarma5", alarmas5);
            elemento_json.put("sound", sound); //Añado tambien el sonido asociado
            elemento_json.put("sincronizado", sincronizado);
            elemento_json.put("icon", icon);
            elemento_json.put("autodestruccion", autodestruccion);
            elemento_json.put("parseDeleted", parseDeleted); //Añado tambien si esta eliminado
            elemento_json.put("custom1", custom1); //Añado tambien customs
            elemento_json.put("custom2", custom2);
            elemento_json.put("custom3", custom3);
            elemento_json.put("excepciones", excepciones); //Añado tambien excepciones si hubiere
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return elemento_json;
	}
	
	/**
	 * Meant for logs. id 7, objectId "x", parseSync 1, parseDeleted 0, subject "Cita", days 10 to
	 * 11 prints "7<-x:1:0->Cita-10-11".
	 */
	@Override
	public String toString() {
        return id + "<-" + objectId + ":" + parseSync + ":" + parseDeleted + 
                    "->"+asunto + "-" + inicioDias + "-" + finalDias;
	}
}
