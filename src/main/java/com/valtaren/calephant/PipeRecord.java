package com.valtaren.calephant;

public class PipeRecord {

	public PipeRecord() {
	}

	public PipeRecord(long id, String title, String detail, String place) {
		this.id = id;
		this.title = title;
		this.detail = detail;
		this.place = place;
	}

	/**
	 * Reads title|detail|place; missing fields stay empty and id is -1. notes is not part of this
	 * form.
	 */
	public static PipeRecord parse(String line) {
		String[] split = line.split("\\|");
		String t,p,d;
		t= split.length>0 ? split[0]:"";
		p= split.length>2 ? split[2]:"";
		d= split.length>1 ? split[1]:"";

		return new PipeRecord(-1, t,d,p);
	}

	@Override
	public String toString() {
		return title + "|" + detail + "|" + place;
	}

	public String notes = "";
	public String title = "";
	public String detail = "";
	public String place = "";
	public long id;

}
