package com.valtaren.calephant;

public class PipeRecord {

	public PipeRecord() {
	}

	public PipeRecord(long id, String name, String email, String phone) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.phone = phone;
	}

	/**
	 * Reads name|email|phone; missing fields stay empty and id is -1. notes is not part of this
	 * form.
	 */
	public static PipeRecord parse(String line) {
		String[] split = line.split("\\|");
		String name,phone,email;
		name= split.length>0 ? split[0]:"";
		phone= split.length>2 ? split[2]:"";
		email= split.length>1 ? split[1]:"";

		return new PipeRecord(-1, name,email,phone);
	}

	@Override
	public String toString() {
		return name + "|" + email + "|" + phone;
	}

	public String notes = "";
	public String name = "";
	public String email = "";
	public String phone = "";
	public long id;

}
