/*
 * Builds and reads the back-office notifications response: a last-update time in epoch seconds
 * plus a collection struct holding one struct per notification item, each optionally carrying
 * condition items and condition groups. Every constructor marks the signature source as back
 * office. setNotifications rebuilds the whole collection from a list, while getNotificationItems
 * and removeNotificationItem read and edit that same nested collection. The constructor that wraps
 * a map picks its signer from the source already stored in the map before overwriting that source.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationsResponseRecord extends SignedRecord {
    
    public NotificationsResponseRecord() {
        // Leaves the signer null and, unlike the other building constructors, writes no
        // last-update time.
        super( null, PropMessageType.NOTIFICATIONS_RESPONSE);
        this.setBackOfficeSignature();
    }
    public NotificationsResponseRecord(long lastUpdateTime) {
        this(null, lastUpdateTime);
    }
    
    public NotificationsResponseRecord(Signer signer) {
        // Passing 0 makes setLastUpdateTime stamp the current time.
        this(signer, 0);
    }
    public NotificationsResponseRecord(Signer signer, long lastUpdateTime) {
        super( signer, PropMessageType.NOTIFICATIONS_RESPONSE);
        this.setBackOfficeSignature();
        this.setLastUpdateTime(lastUpdateTime);
    }
    
    public NotificationsResponseRecord(PropertyMap propertyMap, Signer backOfficeSigner, Signer clientSigner) {
        super(propertyMap);
        // The stored source must be read before setBackOfficeSignature runs on the next line;
        // otherwise the back-office signer would be chosen every time.
        this.signer = this.getSignatureSource() == PropSigSource.BACK_OFFICE ?
            backOfficeSigner : clientSigner;
        this.setBackOfficeSignature();
    }
    
    public NotificationsResponseRecord(PropertyMap properties) {
        // Supplies no signers, so the signer ends up null whatever source the map holds.
        this( properties, null, null);
        this.setBackOfficeSignature();
    }
    
    private void setBackOfficeSignature() {
        this.setSignatureSource(PropSigSource.BACK_OFFICE);
    }
    
    @Override
    protected void applySignature() throws SignerException {
        super.applySignature();
    }
    
    public long getLastUpdateTime() {
        // The full long is kept under the low-time key, and setLastUpdateTime writes it in
        // seconds.
        return this.propertyMap.getLongValue(PropName.LAST_RESPONSE_TIME_LOW);
    }
    
    public void setLastUpdateTime(long value) {
        // Zero or negative means "now": for example, 1234567 ms from currentTimeMillis is stored
        // as 1234 seconds.
        if ( value <= 0 ) {
            value = System.currentTimeMillis() / 1000;
        }
        this.propertyMap.setLongValue(PropName.LAST_RESPONSE_TIME_LOW, value);
    }
    
    public void addNotificationItem(NotificationItem values) {
        this.propertyMap.addStructValue(PropName.NOTIFICATION_ITEM, values);
    }
    
    public void setNotifications( ArrayList<NotificationItem> notificationItems) {
    	
    	// Clears both the top-level item key and the collection, so the call replaces rather than
    	// appends. An empty list leaves neither key, and a null list throws at size().
    	this.propertyMap.removeAllValues(PropName.NOTIFICATION_ITEM);
    	this.propertyMap.removeAllValues(PropName.NOTIFICATION_COLLECTION);
    	
    	if( notificationItems.size() == 0 ) {
    		return;
    	}
    	
        PropertyMap collectionMap = this.propertyMap.setStructValue(PropName.NOTIFICATION_COLLECTION);
    	
        // Each item's plain fields are written before the condition checks, so an item without
        // conditions is still emitted, just without a conditions struct.
        for( NotificationItem item : notificationItems ) {
        
        	PropertyMap notificationItemMap = collectionMap.addStructValue(PropName.NOTIFICATION_ITEM);
		
			notificationItemMap.setStringValue(PropName.NOTIFICATION_COMMANDLINE, item.getCommandLine());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_CONTENTTYPE, item.getContentType());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_DESCRIPTION, item.getDescription());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_DETAILS, item.getDetails());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_DETAILSURL, item.getDetailsURL());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_DOWNLOADTYPE, item.getDownloadType());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_DOWNLOADURL, item.getDownloadURL());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_ELEVREQ, item.getElevReq());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_EXPIREDATE, item.getExpireDate());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_ID, item.getId());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_NAME, item.getName());
			// The language code is the only field stored as an int; every other item field is a
			// string.
			notificationItemMap.setIntValue(PropName.NOTIFICATION_LANGUAGECODE, item.getLanguageCode());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_MSGSEV, item.getMsgSev());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_MSGTYPE, item.getMsgType());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_PACKAGEID, item.getFromPackageId());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_SECURITYSIGNATURE, item.getSecuritySignature());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_SECURITYTYPE, item.getSecurityType());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_STARTDATE, item.getStartDate());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_TARGETDIR, item.getTargetDir());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_TITLE, item.getTitle());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_TO_PACKAGEID, item.getToPackageId());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_DOWNLOADSIZE, item.getDownloadSize());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_PRNAME, item.getProductName());
			notificationItemMap.setStringValue(PropName.NOTIFICATION_VERSIONID, item.getVersionid());
			
			boolean invalid = false;
			
			if( invalid ) {
				continue;
			}
			
			// A conditions struct is written only when both the condition items and the condition
			// groups are non-empty; if either is empty, the item keeps its fields but gets no
			// conditions.
			if( item.getNotifyConditionItemsColl().size() <= 0 ) {
				continue;
			}
			
			if( item.getNotifyConditionGroupsColl().size() <= 0 ) {
				continue;
			}
			
			// Resulting layout: the conditions struct holds one condition-collection struct
			// containing the items, and the group structs sit directly beside that collection.
			PropertyMap conditionException = notificationItemMap.setStructValue(PropName.NOTIFICATION_CONDITIONS);
			PropertyMap notifyConditions = conditionException.setStructValue(PropName.NOTIFICATION_CONDITION_COLLECTION);
			
			for( Iterator notificationConditinoItems = item.getNotifyConditionItemsColl().keySet().iterator(); notificationConditinoItems.hasNext(); ) {
				
				// The item collection is a map walked by its keys, so the order of condition items
				// follows that map's key iteration, and each value is cast to
				// NotificationConditionItem.
				NotificationConditionItem conditionItem = (NotificationConditionItem)item.getNotifyConditionItemsColl().get(notificationConditinoItems.next());
				
				PropertyMap collMap = notifyConditions.addStructValue(PropName.NOTIFICATION_CONDITION_ITEM);
				
				// The id and type are always written; operation and the three params are written
				// only when non-blank, so a param of "  " is omitted.
				collMap.setStringValue(PropName.NOTIFICATION_CONDITION_ID, conditionItem.getConditionId());
				collMap.setStringValue(PropName.NOTIFICATION_CONDITION_TYPE, conditionItem.getConditionType());
				
				if( conditionItem.getConditionOperation() != null && conditionItem.getConditionOperation().trim().length() > 0 ) {
					collMap.setStringValue(PropName.NOTIFICATION_CONDITION_OPERATION, conditionItem.getConditionOperation() );
				}
				
				if( conditionItem.getConditionParam1() != null && conditionItem.getConditionParam1().trim().length() > 0 )  {
					collMap.setStringValue(PropName.NOTIFICATION_CONDITION_PARAM1, conditionItem.getConditionParam1() );
				}
				
				if( conditionItem.getConditionParam2() != null && conditionItem.getConditionParam2().trim().length() > 0 )  {
					collMap.setStringValue(PropName.NOTIFICATION_CONDITION_PARAM2, conditionItem.getConditionParam2() );
				}
				
				if( conditionItem.getConditionParam3() != null && conditionItem.getConditionParam3().trim().length() > 0 )  {
					collMap.setStringValue(PropName.NOTIFICATION_CONDITION_PARAM3, conditionItem.getConditionParam3() );
				}
			}
				
			for( Iterator notificationConditionGroups = item.getNotifyConditionGroupsColl().keySet().iterator(); notificationConditionGroups.hasNext();  ) {
				
				// Each group value must be a list of Integer ids, which are cast and stored as
				// repeated decimal strings under one key, e.g. 7 becomes "7".
				ArrayList groupItems = (ArrayList)item.getNotifyConditionGroupsColl().get(notificationConditionGroups.next());
				
				PropertyMap conditionGroup = conditionException.addStructValue(PropName.NOTIFICATION_CONDITION_GROUP);
				
				for( Iterator groupItemsIterator = groupItems.iterator(); groupItemsIterator.hasNext(); ) {
					conditionGroup.addStringValue( PropName.NOTIFICATION_CONDITION_ITEM_ID, ((Integer)groupItemsIterator.next()).toString() );	
				}
			}
		}
    }
    
    public List<NotificationItem> getNotificationItems() {
        
    	// Returns null rather than an empty list when the collection or its items are absent, so
    	// callers must check for null.
    	PropertyMap notificationCollection = this.propertyMap.getStructValue(PropName.NOTIFICATION_COLLECTION);
    	
    	if( notificationCollection == null) {
    		return null;
    	}
    	
    	PropertyMap[] notificationItemsCollection = notificationCollection.getStructValues(PropName.NOTIFICATION_ITEM);
    	
    	if( notificationItemsCollection == null ) {
    		return null;
    	}
        
    	int count = 0;
    	if( notificationItemsCollection != null) {
    		count = notificationItemsCollection.length;
    	}
    	
    	List<NotificationItem> notificationItems = null;
    	notificationItems = new ArrayList<NotificationItem>(count);
        for (int i = 0; i < count; i++) {
            // Each returned item wraps the struct read at that position.
            notificationItems.add(new NotificationItem(notificationItemsCollection[i]));
        }
        
        return notificationItems;
    }
    
    public void removeNotificationItem(int itemIndex) {
        PropertyMap notificationCollection = this.propertyMap.getStructValue(PropName.NOTIFICATION_COLLECTION);
        
        if( notificationCollection == null) {
        	return;
    	}
        
        PropertyMap[] notificationItems = notificationCollection.getStructValues(PropName.NOTIFICATION_ITEM);
        
        if( notificationItems == null) {
        	return;
        }
        
        // An index outside 0 to length-1 is ignored silently, and the emptiness check below still
        // runs.
        if( itemIndex >= 0 && itemIndex < notificationItems.length ) {
        	notificationCollection.removeValue(PropName.NOTIFICATION_ITEM, itemIndex);
        }   

        // drop the collection once it no longer holds any items
        if ( notificationCollection.size() == 0 ) {
        	this.propertyMap.removeValue(PropName.NOTIFICATION_COLLECTION);
        }
    }
}
