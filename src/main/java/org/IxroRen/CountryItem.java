/*
 * Holds one country's id, dial code, name and ISO2 code, plus lists of destination and rate
 * strings that start empty. The getters return the live lists and the setters store the caller's
 * list, so changes made on either side show up in the item and in getDestinationCount.
 */
package org.IxroRen;

import java.util.ArrayList;

public class CountryItem{
    private String countryID = "";
    private String countryCode = "";
    private String countryName = "";
    private String countryISO2 = "";
    private ArrayList<String> destinations = new ArrayList<String>();
    private ArrayList<String> rates = new ArrayList<String>();
    
    public String getCountryCode() {
		return countryCode;
	}
	public String getCountryID() {
		return countryID;
	}
	public String getCountryISO2() {
		return countryISO2;
	}
	public String getCountryName() {
		return countryName;
	}
	public ArrayList<String> getDestinations() {
		return destinations;
	}
	
	public ArrayList<String> getRates() {
		return rates;
	}
		
	public int getDestinationCount() {
		return destinations.size();
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public void setCountryID(String countryID) {
		this.countryID = countryID;
	}
	public void setCountryISO2(String countryISO2) {
		this.countryISO2 = countryISO2;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	public void setDestinations(ArrayList<String> destinations) {
		this.destinations = destinations;
	}

	public void setRates(ArrayList<String> rates) {
		this.rates = rates;
	}
	
	public void addDestination(String dest) {
		this.destinations.add(dest);
	}
	
	public void addRate(String rate) {
		this.rates.add(rate);
	}
	
}
