/*
 * Holds one order: a position, an item ID, a unit count and a date, plus an optional Item object;
 * setItem does not change the stored item ID.
 */
package com.renrotor.barometer;

import java.util.Date;

/**
 * Class to represent an order.
 *
 */
public class Order {
    private Item _item = null;

	public static final String POSITION = "position";
	public static final String ITEM_ID = "item_id";
	public static final String UNITS = "units";
	public static final String DATE = "date";

    private long _position;
    private long _itemId;
    private long _units;
    private Date _date;

    /**
     * The argument becomes the position, not the item ID; units start at 0 and the date stays null
     * until set.
     */
    Order(long id) {
        _position = id;
    }

    public void setItem(Item item) {
        _item = item;
    }

    public Item getItem() {
        return _item;
    }

    public long getUnits() { return _units; }

    public long getItemId() {
        return _itemId;
    }

    public long getPosition() {
        return _position;
    }

    public Date getDate() {
        return _date;
    }

    public void setUnits(long units) {
        _units = units;
    }

    public void setItemId(long iid) {
        _itemId = iid;
    }

    public void setDate(Date date) {
        _date = date;
    }
}
