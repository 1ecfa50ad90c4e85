/*
 * SAX handler that turns a plist-style XML of dict entries into a list of CountryItem. Each dict
 * starts a new item. The number of non-empty key elements seen so far in that dict decides which
 * field the next integer, string or real value fills. Text builds up in currValue across
 * characters calls and is used and cleared at each closing tag. Read getCountryList after parsing;
 * it returns null until startDocument has run.
 */
package org.IxroRen;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParseHandler extends DefaultHandler {

    private ArrayList<CountryItem> myCountryList;
    private CountryItem myCountryItem;
    private boolean in_keytag = false;
    private boolean in_integertag = false;
    private boolean in_stringtag = false;
    private boolean in_realtag = false;
    /**
     * Rates are stored with two decimals, for example 0.1 becomes "0.10".
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    
    /**
     * Counts non-empty key elements in the current dict and is reset when it closes: 1 country
     * code, 2 ID, 3 ISO2, 4 name, 5 destinations, 6 rates.
     */
    public int keyTagCounter = 0;
    
    public XmlParseHandler() {
    }
    
    public ArrayList<CountryItem> getCountryList() {
    	return this.myCountryList;
    }
    
    String currValue = "";
    @Override
    public void startDocument() throws SAXException {
        this.myCountryList = new ArrayList<CountryItem>();
        this.myCountryItem = new CountryItem();
    }
    @Override
    public void endDocument() throws SAXException {
        // Nothing todo...
    }
    /** Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, String localName,
              String qName, Attributes atts) throws SAXException {
        if (localName.equals("dict")) {
            this.myCountryItem = new CountryItem();
        }
        else if(localName.equals("array")){
        }
        else if(localName.equals("key")){
        	this.in_keytag = true;
        }
        else if(localName.equals("integer"))
        	this.in_integertag = true;
        else if(localName.equals("string"))
        	this.in_stringtag = true;
        else if(localName.equals("real"))
        	this.in_realtag = true;
    }

    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
              throws SAXException {
    	// Runs before the flags are cleared, so the flag of the element being closed is still set.
    	// Empty text is skipped, so an empty key does not move the count. After the fifth key
    	// every string is added as a destination, and after the sixth every real is added as a
    	// rate.
    	if(!this.currValue.equals(""))
            	if(this.in_keytag)
            		this.keyTagCounter ++;
            	else if(this.in_integertag && keyTagCounter == 1)
            		this.myCountryItem.setCountryCode(currValue);
            	else if(this.in_integertag && keyTagCounter == 2)
            		this.myCountryItem.setCountryID(currValue);
            	else if(this.in_stringtag && keyTagCounter == 3)
            		this.myCountryItem.setCountryISO2(currValue);
            	else if(this.in_stringtag && keyTagCounter == 4)
            		this.myCountryItem.setCountryName(currValue);
            	else if(this.in_stringtag && keyTagCounter == 5)
            		this.myCountryItem.addDestination(currValue);
            	else if(this.in_realtag && keyTagCounter == 6)
            		this.myCountryItem.addRate(df.format(Double.parseDouble(currValue)));
                	
        // A closing dict adds the item and resets the count; the next opening dict makes a fresh
        // item.
        if (localName.equals("dict")) {
            // Add the CountryItem to the list
            this.myCountryList.add(this.myCountryItem);
            keyTagCounter = 0;
        }else if(localName.equals("array")){
        	
        }else if(localName.equals("key")){
        	this.in_keytag = false;
        }else if(localName.equals("integer")){
        	this.in_integertag = false;
        }else if(localName.equals("string")){
        	this.in_stringtag = false;
        }else if(localName.equals("real")){
        	this.in_realtag = false;
        }
        // Cleared at every closing tag so text from one element never joins the next.
        currValue ="";
    }
    /** Gets be called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char[] ch, int start, int length) {
    	// Each chunk is trimmed, and a lone "&" chunk gets spaces back, so "Trinidad", "&",
    	// "Tobago" join as "Trinidad & Tobago".
    	String next = new String(ch, start, length).trim();
    	if(next.equals("&"))
    		next = " & ";
        currValue+=next;
    }
}
