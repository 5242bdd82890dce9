/*
 * Wraps one notification as a property map. Each string accessor reads or writes a single PropName
 * key through the inherited getStringValue and setStringValue, and the language code goes through
 * the integer accessors. Conditions live outside the map in two HashMaps: one from an integer key
 * to a NotificationConditionItem, and one from an integer key to a list of integers. Callers read
 * and change these through the live references the Coll accessors return. No method here moves
 * data between the condition maps and the property map, so an item built from a map starts with
 * both condition maps empty.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;

import java.util.ArrayList;
import java.util.HashMap;

/*
utility class representing notification data format
 */
public class NotificationItem extends Record.PropertyMap {
    
    /**
     * Created empty for each instance; setNotifyConditionItemsColl replaces this reference rather
     * than copying entries into it.
     */
    private HashMap<Integer, NotificationConditionItem> notifyConditionItems = new HashMap<Integer, NotificationConditionItem>();
    
    /**
     * Each entry maps an integer to a list of integers; nothing here checks that those integers
     * appear as keys in notifyConditionItems.
     */
    private HashMap<Integer, ArrayList<Integer>> notifyConditionGroups = new HashMap<Integer, ArrayList<Integer>>();

    /**
     * Takes its properties from the given map; the two condition maps stay empty whatever that map
     * holds.
     */
    public NotificationItem(Record.PropertyMap propertyMap) {
        super(propertyMap);
    }
    
    /**
     * Only the NOTIFICATION_ID property is set; every other property stays unset until its setter
     * runs.
     */
    public NotificationItem(String id) {
        setId(id);
    }
    
    public NotificationItem() {
    }

    /**
     * Like every string getter here, this reads one key with getStringValue. Its setter below
     * writes the same key, so a set followed by a get returns the value just stored.
     */
    public String getDownloadURL()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_DOWNLOADURL);
    }
    public void setDownloadURL(String downloadURL ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_DOWNLOADURL, downloadURL);
    }

    public String getDescription()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_DESCRIPTION);
    }
    public void setDescription(String description ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_DESCRIPTION, description);
    }

    public String getTitle()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_TITLE);
    }
    public void setTitle(String title ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_TITLE, title);
    }

    public String getCommandLine()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_COMMANDLINE);
    }
    public void setCommandLine(String commandLine ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_COMMANDLINE, commandLine);
    }

    public String getDownloadSize()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_DOWNLOADSIZE);
    }
    public void setDownloadSize(String size ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_DOWNLOADSIZE, size);
    }

    public String getId()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_ID);
    }
    public void setId(String id ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_ID, id);
    }

    /**
     * The setter's parameter is named title, but it writes NOTIFICATION_NAME, not
     * NOTIFICATION_TITLE, so setName and setTitle store separate values.
     */
    public String getName()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_NAME);
    }
    public void setName(String title ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_NAME, title);
    }

    public String getVersionid()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_VERSIONID);
    }
    public void setVersionid(String versionid ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_VERSIONID, versionid);
    }

    public String getDetailsURL()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_DETAILSURL);
    }
    public void setDetailsURL(String detailsURL ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_DETAILSURL, detailsURL);
    }

    public String getDetails()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_DETAILS);
    }
    public void setDetails(String details ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_DETAILS, details);
    }

    public String getTargetDir()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_TARGETDIR);
    }
    public void setTargetDir(String targetDir ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_TARGETDIR, targetDir);
    }

    public String getProductName()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_PRNAME);
    }
    public void setProductName(String pname ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_PRNAME, pname);
    }

    public String getSecurityType()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_SECURITYTYPE);
    }
    public void setSecurityType(String securityType ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_SECURITYTYPE, securityType);
    }

    public String getSecuritySignature()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_SECURITYSIGNATURE);
    }
    public void setSecuritySignature(String securitySignature ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_SECURITYSIGNATURE, securitySignature);
    }

    public String getStartDate()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_STARTDATE);
    }
    public void setStartDate(String startDate ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_STARTDATE, startDate);
    }

    public String getExpireDate()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_EXPIREDATE);
    }
    public void setExpireDate(String expireDate ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_EXPIREDATE, expireDate);
    }

    /**
     * setVersion and setVersionid write the same NOTIFICATION_VERSIONID key. After
     * setVersionid("7"), getVersion() returns "7", and whichever of the two setters runs last
     * wins.
     */
    public String getVersion()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_VERSIONID);
    }
    public void setVersion(String version ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_VERSIONID, version);
    }

    public String getDownloadType()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_DOWNLOADTYPE);
    }
    public void setDownloadType(String downType ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_DOWNLOADTYPE, downType);
    }

    public String getMsgType()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_MSGTYPE);
    }
    public void setMsgType(String msgType ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_MSGTYPE, msgType);
    }

    public String getElevReq()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_ELEVREQ);
    }
    public void setElevReq(String elevReq ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_ELEVREQ, elevReq);
    }

    /**
     * The language code is the one numeric property, stored through the integer accessors rather
     * than as a string.
     */
    public int getLanguageCode()  {
        return getIntegerValue(SharedConstants.PropName.NOTIFICATION_LANGUAGECODE);
    }
    public void setLanguageCode(int langCode ) {
        setIntegerValue(SharedConstants.PropName.NOTIFICATION_LANGUAGECODE, langCode);
    }

    public String getMsgSev()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_MSGSEV);
    }
    public void setMsgSev(String msgSev ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_MSGSEV, msgSev);
    }

    public String getContentType()  {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_CONTENTTYPE);
    }
    public void setContentType(String cType ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_CONTENTTYPE, cType);
    }

    /**
     * The from and to package IDs use two distinct keys, NOTIFICATION_PACKAGEID and
     * NOTIFICATION_TO_PACKAGEID, so setting one never changes the other.
     */
    public String getFromPackageId() {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_PACKAGEID);
    }
    public void setFromPackageId(String fromPkgId ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_PACKAGEID, fromPkgId);
    }

    public String getToPackageId() {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_TO_PACKAGEID);
    }
    public void setToPackageId(String toPkgId ) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_TO_PACKAGEID, toPkgId);
    }

    /**
     * Returns the live map, not a copy, so a caller's put or remove changes this item's conditions
     * directly.
     */
    public HashMap<Integer, NotificationConditionItem> getNotifyConditionItemsColl() {
        return notifyConditionItems;
    }

    /**
     * Stores the given reference as is, so the caller's map and this item then share state. A null
     * argument makes a later clearConditions throw NullPointerException.
     */
    public void setNotifyConditionItemsColl(HashMap<Integer, NotificationConditionItem> notifyConditionItems) {
        this.notifyConditionItems = notifyConditionItems;
    }

    /**
     * Also returns the live map, and the lists inside it are shared with any caller holding them.
     */
    public HashMap<Integer, ArrayList<Integer>> getNotifyConditionGroupsColl() {
        return notifyConditionGroups;
    }

    public void setNotifyConditionGroupsColl(HashMap<Integer, ArrayList<Integer>> notifyConditionGroups) {
        this.notifyConditionGroups = notifyConditionGroups;
    }

    /**
     * Empties both maps in place rather than replacing them. Any map obtained earlier through
     * either Coll getter, or passed in through either Coll setter, is emptied as well.
     */
    public void clearConditions() {
        notifyConditionGroups.clear();
        notifyConditionItems.clear();
    }
}
