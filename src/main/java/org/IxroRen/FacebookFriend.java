/*
 * Holds one Facebook friend's ID, name and creation date as public fields, with invited and
 * wiperUser flags that the constructor starts at false.
 */
package org.IxroRen;

import java.util.Date;

/**
 * data structure to hold info about facebook friends. 
 *
 */
public class FacebookFriend {
    
	public String facebookID;
    public String name;
    public boolean invited;
    public Date created;
    public boolean wiperUser;

    public FacebookFriend(String facebookID, String name, Date created) {
        this.facebookID = facebookID;
        this.name = name;
        this.invited = false;
        this.created = created;
        this.wiperUser = false;
    }
}
