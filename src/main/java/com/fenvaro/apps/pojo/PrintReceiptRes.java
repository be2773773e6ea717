/*
 * Holds one print job queued by the restaurant page as it comes from the backend: an id, the URL
 * of the receipt image, and the target printer by name, IP address, port, brand and model, plus a
 * status. Every field has a setter, but model and status have no getter here, so they can be set
 * and never read back through this class.
 */
package com.fenvaro.apps.pojo;

/**
 * One print job queued by the restaurant page.
 */
public class PrintReceiptRes {
	private int id;
	private String imgurl;
	private String printer_name;
	private String ip_address;
	/**
	 * The port is kept as text and is not parsed here.
	 */
	private String port_number;
	private String printer_brand;
	private String printer_model;
	private String status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getPrinter_name() {
		return printer_name;
	}

	public void setPrinter_name(String printer_name) {
		this.printer_name = printer_name;
	}

	public String getIp_address() {
		return ip_address;
	}

	public void setIp_address(String ip_address) {
		this.ip_address = ip_address;
	}

	public String getPort_number() {
		return port_number;
	}

	public void setPort_number(String port_number) {
		this.port_number = port_number;
	}

	public String getPrinter_brand() {
		return printer_brand;
	}

	public void setPrinter_brand(String printer_brand) {
		this.printer_brand = printer_brand;
	}

	public void setPrinter_model(String printer_model) {
		this.printer_model = printer_model;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
