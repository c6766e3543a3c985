/*
 * Row of the event table, keyed by event id and built from either an API Event or an
 * EventHighlighted. It keeps name, photo, and start and finish as epoch milliseconds, plus the
 * source object as JSON in the inherited column for later parsing. isFuture and isPast classify
 * the event against a time the caller supplies.
 */
package com.bravelin.db;

import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventHighlighted;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

@DatabaseTable(tableName = "event")
public class EventEntity extends BaseEntity {

	public static final String IDEVENT = "idEvent";

	/**
	 * Primary key; queries in EventController refer to it through IDEVENT.
	 */
	@DatabaseField(id = true, columnName = IDEVENT)
	private int idEvent;
	@DatabaseField(dataType = DataType.STRING)
	private String name;
	@DatabaseField(dataType = DataType.STRING)
	private String photo;
	@DatabaseField
	private long start;
	@DatabaseField
	private long finish;

	public EventEntity() {
	}

	/**
	 * Missing min or max dates leave start or finish at 0.
	 */
	public EventEntity(Event event, int idUser) {
		this.idEvent = event.id;
		this.name = event.name;
		this.photo = event.photo;
		Calendar min = event.getMinDate();
		if (min != null) {
			this.start = min.getTimeInMillis();
		}
		Calendar max = event.getMaxDate();
		if (max != null) {
			this.finish = max.getTimeInMillis();
		}
		setJson(event.toJson());
	}

	public EventEntity(EventHighlighted event, int idUser) {
		this.idEvent = event.id;
		this.name = event.name;
		this.photo = event.photo;
		Calendar min = event.getMinDate();
		if (min != null) {
			this.start = min.getTimeInMillis();
		}
		Calendar max = event.getMaxDate();
		if (max != null) {
			this.finish = max.getTimeInMillis();
		}
		setJson(event.toJson());
	}

	public int getIdEvent() {
		return idEvent;
	}

	public void setIdEvent(int idEvent) {
		this.idEvent = idEvent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getFinish() {
		return finish;
	}

	public void setFinish(long finish) {
		this.finish = finish;
	}

	/**
	 * True only when start is strictly after now. An event with start 0 is not future for any
	 * positive now.
	 */
	public boolean isFuture(long now) {
		return start > now;
	}

	/**
	 * Uses finish, not start. An event with no end date (finish 0) counts as past for any positive
	 * now.
	 */
	public boolean isPast(long now) {
		return finish < now;
	}
}
