/*
 * Holds one stock item in memory with the values stored in the ITEMS row and its tags. The icon is
 * kept both as a resource name and as the drawable id looked up from it, and the two stay in step
 * only through setIconResourceName. Fields start at empty, zero or false, so an Item saved with no
 * setters called has an empty name, no icon and a price of 0.
 */
package com.renrotor.barometer;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to represent an item of the bar and the stock.
 */
public class Item {
    private long _id;
    private String _name = "";
    /**
     * _iconResourceId is derived from this name and is never set on its own.
     */
    private String _iconResourceName = "";
    private int _iconResourceId = 0;
    private boolean _hasExternalPicture = false;
    private boolean _byDefault = false;
    private double _price = 0;
    private int _unitsSold = 0;
    private int _temporalPosition = 0;
    /**
     * Stays null until a caller sets it; nothing in this class supplies a default.
     */
    private Date _lastSoldDate = null;
    private boolean _isNew = false;
    /**
     * Because this is a HashSet, duplicate tags collapse and their order is not kept; ItemDialog
     * sorts a copy before showing it.
     */
    private Set<String> _tags = new HashSet<String>();

    public Item() {
    }

    public Item(long id) {
        _id = id;
    }

    public long getId() { return _id; }
    public void setId(long id) { _id = id; }

    public String getName() { return _name; }
    public void setName(String name) { _name = name; }

    public double getPrice() { return _price; }
    public void setPrice(double price) { _price = price; }

    public int getUnitsSold() { return _unitsSold; }
    public void setUnitsSold(int unitsSold) { _unitsSold = unitsSold; }

    public int getTemporalPosition() { return _temporalPosition; }
    public void setTemporalPosition(int temporalPosition) { _temporalPosition = temporalPosition; }

    public boolean isNew() { return _isNew; }
    public void setNew(boolean isNew) { _isNew = isNew; }

    public boolean getByDefault() { return _byDefault; }
    public void setByDefault(boolean byDefault) { _byDefault = byDefault; }

    public boolean hasExternalPicture() { return _hasExternalPicture; }
    public void setHasExternalPicture(boolean hasExternalPicture) { _hasExternalPicture = hasExternalPicture; }

    public Date getLastSoldDate() { return _lastSoldDate; }
    public void setLastSoldDate(Date lastSoldDate) { _lastSoldDate = lastSoldDate; }

    public String getIconResourceName() { return _iconResourceName; }

    public void setIconResourceName(String name) {
        // Uses the application-wide context from BarometerApp, so it can be called where no
        // Context is at hand, as the tests do before any screen is open.
        setIconResourceName(BarometerApp.getContext(), name);
    }

    /**
     * Also looks up the drawable of that name in the app's package: 0 when the name is empty or
     * unknown.
     */
    public void setIconResourceName(Context context, String name) {
        _iconResourceName = (name == null) ? "" : name;
        // For example, "wine" resolves to R.drawable.wine, which the bar test checks through the
        // grid cell's drawable. A missing name never reaches getIdentifier.
        _iconResourceId = _iconResourceName.length() == 0 ? 0
                : context.getResources().getIdentifier(_iconResourceName, "drawable", context.getPackageName());
    }

    public int getIconResourceId() { return _iconResourceId; }

    /**
     * Returns the live set, so any change the caller makes to it changes this item.
     */
    public Set<String> getTags() { return _tags; }
    /**
     * Copies the given set, so later changes to the caller's set do not reach the item; a null
     * argument makes the HashSet constructor throw NullPointerException.
     */
    public void setTags(Set<String> tags) { _tags = new HashSet<String>(tags); }
    public void addTag(String tag) { _tags.add(tag); }
    public void clearTags() { _tags.clear(); }

    /**
     * The tags as one space-separated string, the text that ITEMS_FTS indexes.
     */
    public String getJoinedTags() {
        // The word order follows HashSet iteration, which is not defined: the tags "glass" and
        // "red" may give "glass red" or "red glass". Matching single words is not affected.
        return TextUtils.join(" ", _tags);
    }
}
