package com.tellenix.glservice;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.logging.FormatLogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.persistence.indirection.IndirectContainer;
import org.eclipse.persistence.indirection.IndirectList;
import org.eclipse.persistence.indirection.ValueHolderInterface;

public class LazyIterable<T> implements Iterable<T> {
    private static final FormatLogger log = FormatLogger.getLogger(LazyIterable.class);

    private final static String[] messages;

    private final List<T> list;

    public LazyIterable(List<T> list) {
        this.list = list;
    }

    @Override
    public Iterator<T> iterator() {
        Iterator<T> iterator;
        BaseEntity[] entities = UsageCounts.getEntityCache();
        if (list instanceof IndirectList) {
            // A lazy list that has not been loaded yet is iterated as empty
            iterator = ((IndirectList)list).isInstantiated() ? list.iterator() : Collections.emptyIterator();
        } else {
            log.error(messages[0] + list.getClass().toGenericString());
            if ( ! list.isEmpty()) {
                log.error(messages[1] + list.get(0).getClass().getSimpleName());
            }
            return list.iterator();
        }
        if (entities != null) {
            BaseEntity.setSharedStrings(new String[4]);
        }
        return iterator;
    }

    public static <T> LazyIterable<T> wrap(List<T> list) {
        return new LazyIterable<T>(list);
    }

    /**
     * Check if list implement IndirectContainer and loaded if so
     *
     * @param list List instance to check
     * @return False if list is null, true if list instance is loaded or it's impossible to check
     */
    public static <T> boolean isListLoaded(List<T> list) {
        if (list == null) {
            return false;
        } else if (!(list instanceof IndirectContainer)) {
            return true;
        } else {
            return ((IndirectContainer)list).isInstantiated();
        }
    }

    /**
     * Check if object instance of ValueHolderInterface and it value loaded if so
     *
     * @param object {@link java.lang.Object} instance to test
     * @return false if object null; true if object not instance of ValueHolderInterface
     * or instance value loaded.
     */
    public static boolean isLoaded(Object object) {
        // Null can't be instantiated
        if (object == null) {
            return false;
        } else if (object instanceof ValueHolderInterface) {
            return ((ValueHolderInterface)object).isInstantiated();
        } else {
            return true;
        }
    }

static {
    // Decodes the message strings
    String[] decryptedData = new String[2];
    int i = 0;
    String data = "";
    int seed = data.length();
    char separator = 'L';
    int index = -1;
    if (seed == 0) { messages = decryptedData; } else
    do {
        String part = data.substring(++index, index + separator);
        char[] chars = part.toCharArray();
        for (int offset = 0; offset < chars.length; offset += 1) {
            char symbol = chars[offset];
            int base = 88;
            char function;
            switch (offset % 7) {
                case 0: function = 94;
                    break;
                case 1: function = 58;
                    break;
                case 2: function = 119;
                    break;
                case 3: function  = 122;
                    break;
                case 4: function = 97;
                    break;
                case 5: function = 55;
                    break;
                default: function = 119;
                    break;
            }
            chars[offset] = (char) (symbol ^ (base ^ function));
        }
        decryptedData[i++] = new String(chars).intern();
        if ((index += separator) < seed) {
            separator = (char)data.charAt(index);
            continue;
        }
        messages = decryptedData;
        break;
    } while (true);
}
}
