/*
 * Keeps host ids as a list of PropertyMap blocks, each holding the type's numeric id under
 * HOST_ID_TYPE and the value under HOST_ID. The constructors and addHostId build these blocks.
 * getHostIds and getHostIdsList turn them back into HostId objects through HostId.newInstance.
 * setOnMap and addtoMap copy them into a parent map as struct values under a given name.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.Record.PropertyMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A convenient wrapper for a list of host id structures.
 */
public class HostIdStruct {

  public HostIdStruct(){
  }

  public HostIdStruct( HostIdType type, String id){
    addHostId(type, id);
  }

  /**
   * Only the type and value are kept, so getHostIds later returns whatever newInstance builds from
   * them, not this exact object.
   */
  public HostIdStruct( HostId hostId) {
    addHostId( hostId.getType(), hostId.getValue() );
  }

  public HostIdStruct( List<HostId> hostIds) {
    for(HostId each : hostIds) {
	addHostId( each.getType(), each.getValue() );
    }
  }

  public HostIdStruct( PropertyMap parent, PropName name){
      PropertyMap[] structs = parent.getStructValues(name);
      // A null result leaves the list empty instead of failing.
      if (structs != null){
          for (PropertyMap prop : structs){
              addHostId(prop);
          }
      }
  }

  public void addHostId( HostIdType type, String id){
      PropertyMap idBlock = new PropertyMap();
      idBlock.setIntValue(PropName.HOST_ID_TYPE, type.getId());
      idBlock.setStringValue(PropName.HOST_ID, id);
      addHostId(idBlock);
  }

  /**
   * The given map is stored itself, so later changes to it show through here.
   */
  public void addHostId( PropertyMap prop){
      hostIdMaps.add(prop);
  }

  public HostId[] getHostIds(){
      HostId[] ids = new HostId[ getCount() ];
      int cursor = 0;
      for(PropertyMap map : hostIdMaps) {
	ids[ cursor++ ] = HostId.newInstance(map);
      }
      return ids;
  }
  
  public List<HostId> getHostIdsList(){
      List<HostId> ids = new LinkedList<>();
      for(PropertyMap map : hostIdMaps) {
	ids.add( HostId.newInstance(map) );
      }
      return ids;
  }

  public int getCount(){
      return hostIdMaps.size();
  }

  public PropertyMap getProperties(int i){
      return hostIdMaps.get(i);
  }


  /**
   * Any existing values under name are replaced, whereas addtoMap appends to them.
   */
  public void setOnMap( PropertyMap map, PropName name){
      map.removeAllValues(name);
      addtoMap(map, name);
  }

    public void addtoMap(PropertyMap map, PropName name) {
        for (int i = 0; i < getCount(); ++i) {
            map.addStructValue(name, getProperties(i));
        }
    }
    
  private ArrayList<PropertyMap> hostIdMaps = new ArrayList<>();
}
