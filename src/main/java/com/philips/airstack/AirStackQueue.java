/*
 * Keeps the inherited ordered list mList and lookup map mMap in step, always holding the lock on
 * mMap. Local objects are keyed by local identifier and network objects by identifier; other types
 * go into the list but never into the map. Removal by position drops the map entry only when no
 * equal object remains in the list.
 */
package com.philips.airstack;

public class AirStackQueue extends AirQueue {
  
  //Adds a media object at a specific index in the queue
  public void addMediaObject(int index, AirMediaPlayableObject object) {
    
    // With a null map the method does nothing, and the list is left unchanged.
    if(mMap != null) {
      synchronized (mMap) {  
        ALog.d("Queue", "addMediaObject::adding index:" 
            + index + " track:" + object.getTitle());
        
        if(object instanceof AirTwonkyMediaPlayableLocalObject) {
          mMap.put(((AirTwonkyMediaPlayableLocalObject)object).getLocalIdentifier(), object);  
        }
        else if(object instanceof AirTwonkyMediaPlayableNetworkObject) {
          mMap.put(object.getIdentifier(), object);
        }
        
        //index 0 stays with the item already at the head of a non-empty list
        if(index == 0 && mList.size() > 0) {
          index++;
        }
        // Example: list [A,B], add(0,C) gives [A,C,B]; with size 2 and index 5, add throws and C
        // is appended to give [A,B,C].
        try {
          mList.add(index, object);
          ALog.d("Queue", "addMediaObject::added index:" 
              + index + " track:" + object.getTitle());
        
        }catch(Exception e) {
          ALog.d("Queue", "addMediaObject::failed to add at index:" 
            + index + ", adding at end of list");
          mList.add(object);
        }
      }
    }
  }
  
  /**
   * The index must be valid; an out-of-range index throws here, as this method catches nothing.
   * Example: [A,B,A], remove(A,0) gives [B,A], and A stays in the map.
   */
  public void removeMediaObject(AirMediaPlayableObject object, int index) {
  
    if(mMap != null) {
      synchronized (mMap) {  
        mList.remove(index);
        if(mList.indexOf(object) == -1) {
          if(object instanceof AirTwonkyMediaPlayableLocalObject) {
            mMap.remove(((AirTwonkyMediaPlayableLocalObject)object).getLocalIdentifier());  
          }
          else if(object instanceof AirTwonkyMediaPlayableNetworkObject) {
            mMap.remove(object.getIdentifier());
          }
        }
      }
    }
  }
  
  public void clear() {
    
    if(mMap != null) {
      synchronized (mMap) {  
        // Both collections are emptied under the same lock so no reader sees one cleared without
        // the other.
        mMap.clear();
        mList.clear();
      }
    }
  }

}
