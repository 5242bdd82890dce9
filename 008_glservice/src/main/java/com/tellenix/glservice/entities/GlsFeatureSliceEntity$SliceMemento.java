package com.tellenix.glservice.entities;

import java.util.StringJoiner;

/*!
 * Memento that retains the state of a feature slice. Memento is a kind of snapshot of holding
 * object.
 * <p>Memento owns the updated values of the slice fields being modified and the previous
 * values of these fields.
 */
public class GlsFeatureSliceEntity$SliceMemento {

  /*!
   * Create memento to save slice state
   *
   * @param sliceToRegister slice to be registered in memento
   * @param updatedSliceCount new slice count that the slice must get after successful updates
   * @param updatedUsedCount new used count that the slice must get after successful updates
   * @param updatedReservedUsedCount updated reserved used count value
   * @param updatedOverdraftUsedCount updated overdraft used count value
   */
  public GlsFeatureSliceEntity$SliceMemento(final GlsFeatureSliceEntity sliceToRegister,
                                            long updatedSliceCount,
                                            long updatedUsedCount,
                                            long updatedReservedUsedCount,
                                            long updatedOverdraftUsedCount) {

    this.owner = sliceToRegister;
    this.updatedSliceCount = updatedSliceCount;
    this.updatedUsedCount = updatedUsedCount;
    this.updatedReservedUsedCount = updatedReservedUsedCount;
    this.updatedOverdraftUsed = updatedOverdraftUsedCount;
    this.prevUpdatedSliceCount = sliceToRegister.getSlice();
    this.prevUpdatedUsedCount = sliceToRegister.getUsed();
    this.prevReservedUsedCount = sliceToRegister.getReservedUsed();
    this.prevOverdraftUsed = sliceToRegister.getOverdraftUsed();
  }

  /*!
   * Create memento to save slice state
   * @param slice slice to register within memento
   * @param prevMemento previous state of slice. New values will be calculated from previous ones
   * @param sliceDiff difference of previous and new slice values
   * @param usedCountDiff difference of previous and new used values
   * @param reservedUsedDiff difference of previous and new reservedUsed values
   * @param overdraftUsedDiff difference of previous and new overdraftUsed values
   */
  public GlsFeatureSliceEntity$SliceMemento(final GlsFeatureSliceEntity slice,
                                            GlsFeatureSliceEntity$SliceMemento prevMemento,
                                            long sliceDiff,
                                            long usedCountDiff,
                                            long reservedUsedDiff,
                                            long overdraftUsedDiff) {
    this.owner = slice;
    this.prevUpdatedSliceCount = prevMemento.getUpdatedSliceCount();
    this.prevUpdatedUsedCount = prevMemento.getUpdatedUsedCount();
    this.prevReservedUsedCount = prevMemento.getUpdatedReservedUsedCount();
    this.prevOverdraftUsed = prevMemento.getUpdatedOverdraftUsed();
    // takes previous slice values and calculates new using diff values
    this.updatedSliceCount = this.prevUpdatedSliceCount + sliceDiff;
    this.updatedUsedCount = this.prevUpdatedUsedCount + usedCountDiff;
    this.updatedReservedUsedCount = this.prevReservedUsedCount + reservedUsedDiff;
    this.updatedOverdraftUsed = this.prevOverdraftUsed + overdraftUsedDiff;
  }

  /*! Apply the non-negative updated values that differ from the current ones to the slice
   * contained within Memento.
   */
  public void applyToSlice() {
    if (this.updatedSliceCount >= 0
        && this.updatedSliceCount != GlsFeatureSliceEntity.sliceOf(this.owner)) {
      owner.setSlice(this.updatedSliceCount);
    }
    if (this.updatedUsedCount >= 0 && this.updatedUsedCount != this.owner.getUsed()) {
      owner.setUsed(this.updatedUsedCount);
    }
    if (this.updatedReservedUsedCount >= 0
        && this.updatedReservedUsedCount != GlsFeatureSliceEntity.reservedUsedOf(this.owner)) {
      owner.setReservedUsed(this.updatedReservedUsedCount);
    }
    if (this.updatedOverdraftUsed >= 0 && this.updatedOverdraftUsed != GlsFeatureSliceEntity.overdraftUsedOf(
        this.owner)) {
      owner.setOverdraftUsed(this.updatedOverdraftUsed);
    }
  }

  /*! Reverts the updated values retained within memento.
   * <p>After this call updated values of slices contained within memento are of previous versions,
   * i.e. switches calculated values to the ones got before update being applied */
  public void revertUpdates() {
    this.updatedSliceCount = this.prevUpdatedSliceCount;
    this.updatedUsedCount = this.prevUpdatedUsedCount;
    this.updatedReservedUsedCount = this.prevReservedUsedCount;
    this.updatedOverdraftUsed = this.prevOverdraftUsed;
  }

  /*! Stores the updated values as the previous ones. */
  public void commitUpdates() {
    this.prevUpdatedSliceCount = this.updatedSliceCount;
    this.prevUpdatedUsedCount = this.updatedUsedCount;
    this.prevReservedUsedCount = this.updatedReservedUsedCount;
    this.prevOverdraftUsed = this.updatedOverdraftUsed;
  }

  /*!
   * Returns {@code updatedSliceCount}
   *
   * @return {@code updatedSliceCount}.
   */
  public long getUpdatedSliceCount() {
    return updatedSliceCount;
  }

  /*!
   * Returns {@code updatedUsedCount}.
   *
   * @return {@code updatedUsedCount}.
   */
  public long getUpdatedUsedCount() {
    return updatedUsedCount;
  }

  @Override
  public String toString() {
    return new StringJoiner(strings[2], GlsFeatureSliceEntity$SliceMemento.class.getSimpleName() + "", "")
        .add(strings[1] + updatedSliceCount)
        .add(strings[3] + updatedUsedCount)
        .add(strings[0] + prevUpdatedSliceCount)
        .add(strings[4] + prevUpdatedUsedCount)
        .toString();
  }

  /*!
   * Returns {@code updatedReservedUsedCount}.
   *
   * @return {@code updatedReservedUsedCount}.
   */
  public long getUpdatedReservedUsedCount() {
    return updatedReservedUsedCount;
  }

  /*!
   * Returns {@code updatedOverdraftUsed}.
   *
   * @return {@code updatedOverdraftUsed}.
   */
  public long getUpdatedOverdraftUsed() {
    return updatedOverdraftUsed;
  }

  public void setPrevUpdatedUsedCount(long usedCount) {
    this.prevUpdatedUsedCount = usedCount;
  }

  private long updatedSliceCount;    // new slice value
  private long updatedUsedCount; // new used count value

  private long updatedReservedUsedCount; // new reserved_used value
  private long updatedOverdraftUsed; // new overdraft_used_count value

  // next fields hold previous values applied to slice during previous update
  private long prevUpdatedSliceCount;
  private long prevUpdatedUsedCount;
  private long prevReservedUsedCount;
  private long prevOverdraftUsed;

  final GlsFeatureSliceEntity owner;

  private static final String[] strings;

  // builds the string table of this class
  static {
    String[] decoded = new String[5];
    int index = 0;
    String data = "";
    int dataLength = ""
        .length();
    char chunkLength = '\u0016';
    int offset = -1;
    outer: while (true) {
      int key = 93;
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      int state = -1;
      while (true) {
        int mode = state;
        int modeCopy = state;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        char[] buffer = chars;
        int chunkKey = key;
        int pos = 0;
        while (true) {
          int count = charCount;
          char[] bufferCopy = buffer;
          int keyCopy = chunkKey;
          charCount = count;
          if (count <= pos) {
            String decodedString = new String(buffer).intern();
            int countCopy = charCount;
            switch (mode) {
              case 0:
                decoded[index++] = decodedString;
                if ((offset += chunkLength) < dataLength) {
                  chunkLength = data.charAt(offset);
                  break;
                }
                strings = decoded;
                break outer;
              default:
                decoded[index++] = decodedString;
                if ((offset += chunkLength) < dataLength) {
                  chunkLength = data.charAt(offset);
                  continue outer;
                }
                data = "";
                dataLength = ""
                    .length();
                chunkLength = '\u0011';
                offset = -1;
                break;
            }
            key = 100;
            offset++;
            chunk = data.substring(offset, offset + chunkLength);
            state = 0;
            break;
          }
          char[] target = buffer;
          int charKey = chunkKey;
          int charIndex = pos;
          char original = target[charIndex];
          int mask;
          switch (pos % 7) {
            case 0:
              mask = 91;
              break;
            case 1:
              mask = 88;
              break;
            case 2:
              mask = 49;
              break;
            case 3:
              mask = 127;
              break;
            case 4:
              mask = 41;
              break;
            case 5:
              mask = 79;
              break;
            default:
              mask = 40;
              break;
          }
          target[charIndex] = (char) (original ^ (charKey ^ mask));
          pos++;
        }
      }
    }
  }
}
