package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Status item list.
 */
public class StatusList {

    /**
     * Encapsulates status items.
     */
    public static class Item {

        private SharedConstants.PropStatusCategory category;
        private int code;
        private String detail;

        /**
         * Creates a new item.
         *  
         * @param category category
         * @param code item code
         * @param detail optional detail
         */
        public Item(SharedConstants.PropStatusCategory category, int code, String detail) {
            this.category = category;
            this.code = code;
            this.detail = detail;
        }

        /**
         * Returns message category.
         * 
         * @return category
         */
        public SharedConstants.PropStatusCategory getCategory() {
            return category;
        }

        /**
         * Returns status code.
         * 
         * <p>
         * Returns {@link SharedConstants.PropStatusCode#UNKNOWN} if the code is
         * not a known status code.
         * 
         * @return code, not {@code null}
         */
        public SharedConstants.PropStatusCode getStatus() {
            // Never returns null: codes with no known status map to UNKNOWN.
            SharedConstants.PropStatusCode status = SharedConstants.PropStatusCode.findId(code);
            return status == null ? SharedConstants.PropStatusCode.UNKNOWN : status;
        }

        /**
         * Returns item code.
         * 
         * @return code number
         */
        public int getCode() {
            return code;
        }

        /**
         * Returns optional detail.
         * 
         * @return detail or {@code null}
         */
        public String getDetail() {
            return detail;
        }

        /**
         * Compares category and code; a detail matches if it ends with the
         * other item's detail.
         * 
         * @param obj to compare
         * @return {@code true} if matching, {@code false} if not
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Item)) {
                return false;
            }
            
            Item other = (Item)obj;
            // Categories are compared by id. A null detail equals only a null detail. Otherwise
            // this detail must end with the other's, so "disk full" equals "full" but "full" does
            // not equal "disk full".
            return (category.getId() == other.category.getId()) && 
                    (code == other.code) && 
                    ((detail == null) ? (other.detail == null) : (other.detail != null) && detail.endsWith(other.detail));
        }

        /**
         * Returns a hash built from code and category.
         * 
         * @return hash number
         */
        @Override
        public int hashCode() {
            // Items with the same code and category always hash alike. The detail is left out
            // because equal items may have different details.
            return code * 257 + category.hashCode();
        }

        /**
         * Returns status code as string.
         * 
         * <p>
         * Converts public codes to their status name. 
         * 
         * @return string
         */
        public String toStringCode() {
            // Only PUBLIC codes have status names. Codes in other categories print as plain
            // numbers.
            return category.getId() == SharedConstants.PropStatusCategory.PUBLIC.getId() 
                    ? getStatus().toString() 
                    : Integer.toString(code);
        }

        /**
         * Returns internationalized English string for debugging.
         * 
         * @return string
         */
        @Override
        public String toString() {
            String name = category.getId() == SharedConstants.PropStatusCategory.PUBLIC.getId() 
                    ? StringUtil.fromEnum(getStatus()) 
                    : Integer.toString(code);
                    
            // A null or empty detail is left out, giving just the name.
            return (detail == null) || (detail.length() == 0) ? name : name + ": " + detail;
        }
    }

// Controlling class

    /*
     * Item list.
     */
    private Set<Item> items = new LinkedHashSet<Item>();
    /**
     * Cached array for index access. Every change to items resets it to null so get rebuilds it.
     */
    private Item[] itemArray;

    /**
     * Creates an empty list.
     */
    public StatusList() {
    }

    /**
     * Creates a list from a response record.
     * 
     * @param record parent record
     */
    protected StatusList(Record.PropertyMap record) {
        // With no STATUS_ITEM entries the list stays empty.
        Record.PropertyMap[] itemMaps = record.getStructValues(SharedConstants.PropName.STATUS_ITEM);
        if (itemMaps != null) {
            for (Record.PropertyMap itemMap : itemMaps) {
                SharedConstants.PropStatusCategory category = SharedConstants.PropStatusCategory.findId(itemMap.getIntValue(SharedConstants.PropName.STATUS_CATEGORY));
                // An unknown category id becomes UNKNOWN rather than null, so Item methods can
                // always call getId on it.
                if (category == null) {
                    category = SharedConstants.PropStatusCategory.UNKNOWN;
                }
                
                add(category, itemMap.getIntValue(SharedConstants.PropName.STATUS_CODE), itemMap.getStringValue(SharedConstants.PropName.STATUS_DETAIL));
            }
        }
    }

    /**
     * Updates a record with current item list.
     * 
     * @param record parent record
     */
    protected void writeItems(Record.PropertyMap record) {
        // Items are written in insertion order. A null detail is passed through as is.
        for (Item item : items) {
            Record.PropertyMap itemMap = record.addStructValue(SharedConstants.PropName.STATUS_ITEM);
            itemMap.addIntValue(SharedConstants.PropName.STATUS_CATEGORY, item.getCategory().getId());
            itemMap.addIntValue(SharedConstants.PropName.STATUS_CODE, item.getCode());
            itemMap.addStringValue(SharedConstants.PropName.STATUS_DETAIL, item.getDetail());
        }
    }
    
    /**
     * Clears list.
     */
    public void clear() {
        itemArray = null;
        items.clear();
    }
    
    /**
     * Returns number of items.
     * 
     * @return item count
     */
    public int size() {
        return items.size();
    }

    /**
     * Returns {@code true} if list has no items.
     * 
     * @return {@code true} if list has no items, {@code false} if it has items
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns a copy of all items.
     * 
     * <p>
     * Caller must not modify contained items.
     * 
     * @return item list
     */
    public List<Item> getAll() {
        // The list is a new copy, but the Item objects themselves are shared.
        return new LinkedList<Item>(items);
    }

    /**
     * Returns item at index.
     * 
     * <p>
     * Caller must not modify contained item.
     * 
     * @param index index from 0-{@link #size()}
     * @return item object
     */
    public Item get(int index) {
        // The array is built on the first indexed access after a change. An index outside 0 to
        // size() - 1 throws ArrayIndexOutOfBoundsException.
        if (itemArray == null) {
            itemArray = items.toArray(new Item[items.size()]);
        }
        return itemArray[index];
    }

    /**
     * Verifies if a status code is on the list.
     * 
     * @param publicStatus status code
     * @return if matched {@code true}, if not {@code false}
     */
    public boolean contains(SharedConstants.PropStatusCode publicStatus) {
        // PUBLIC and EXTERNAL codes live in separate categories, so the same number in the other
        // category never matches.
        return hasItem(SharedConstants.PropStatusCategory.PUBLIC, publicStatus.getId());
    }

    /**
     * Verifies if a extended status code is on the list.
     * 
     * @param extendedStatus status code
     * @return if matched {@code true}, if not {@code false}
     */
    public boolean contains(int extendedStatus) {
        return hasItem(SharedConstants.PropStatusCategory.EXTERNAL, extendedStatus);
    }

    /**
     * Verifies if an item with specified category and code on the list.
     * 
     * @param category category
     * @param code code
     * @return if matched {@code true}, if not {@code false}
     */
    private boolean hasItem(SharedConstants.PropStatusCategory category, int code) {
        for (Item item :items) {
            // Matches on category id and code only. Unlike equals, the detail is ignored.
            if ((item.getCategory().getId() == category.getId()) &&
                (item.getCode() == code)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Adds a known status to list.
     * 
     * @param statusNumber status number
     * @param detail optional detail
     */
    public void add(SharedConstants.PropStatusCode statusNumber, String detail) {
        add(SharedConstants.PropStatusCategory.PUBLIC, statusNumber.getId(), detail);
    }

    /**
     * Adds a extend status to list.
     * 
     * @param statusNumber status number
     * @param detail optional detail
     */
    public void add(int statusNumber, String detail) {
        add(SharedConstants.PropStatusCategory.EXTERNAL, statusNumber, detail);
    }
    
    /**
     * Adds a context sensitive status to list.
     * 
     * @param category category
     * @param statusNumber status number
     * @param detail optional detail
     */
    public void add(SharedConstants.PropStatusCategory category, int statusNumber, String detail) {
        // The cache is cleared before the set changes. An item equal to one already present is not
        // added again.
        itemArray = null;
        items.add(new Item(category, statusNumber, detail));
    }

    /**
     * Adds item list.
     * 
     * @param statuses item collection
     */
    public void addAll(List<Item> statuses) {
        itemArray = null;
        for (Item item : statuses) {
            items.add(item);
        }
    }

    /**
     * Returns status items as a user friendly string.
     * 
     * @return string
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        
        b.append('[');
        for (Item item : items) {
            // A length above 1 means an item already follows the '[', so ", " goes before every
            // item except the first.
            if (b.length() > 1) {
                b.append(", ");
            }
            b.append('(').append(item.toString()).append(')');
        }
        b.append(']');
        
        return b.toString();
    }

}
