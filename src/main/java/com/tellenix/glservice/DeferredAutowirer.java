package com.tellenix.glservice;

import com.tellenix.glservice.annotations.DeferredAutowire;
import com.tellenix.glservice.logging.FormatLogger;

import java.lang.reflect.Field;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContext;

/**
 * Utility class to inject (autowire) deferred fields on a target object.
 * <p>
 * It looks for fields annotated with {@link DeferredAutowire} and resolves them
 * through the provided spring ApplicationContext.
 * </p>
 */
public class DeferredAutowirer {
    private static FormatLogger[] loggers;
    private static final String[] labels;

    /**
     * Tells if the class is datasource type
     * @param clz The class to be checked for
     * @return true if the {@code  clz} is a DataSource type ; false otherwise
     */
    private static boolean isDataSourceType(Class<?> clz) {
        return DataSource.class.isAssignableFrom(clz);
    }

    /**
     * Method to autowire all the deferred fields (those annotated with {@link DeferredAutowire} annotation)
     * <p>
     * Fields that are still null get the bean of their type from the ApplicationContext;
     * DataSource fields are looked up by name.
     * </p>
     * @param target The target Object on which Autowiring needs to happen
     * @param context The ApplicationContext, which is used for getting the bean definition against the type
     * 
     */
    public static void autowireDeferredFields(Object target, ApplicationContext context) {
    	FormatLogger[] ints = getLoggers();
        List<Field> deferredFields = FieldUtils.getFieldsListWithAnnotation(target.getClass(),
                DeferredAutowire.class);
        for (Field deferredField : deferredFields) {
            boolean isExisting = false;
            Class<?> type = deferredField.getType();
            // A field that cannot be read aborts the bean creation
            try {
                Object value = FieldUtils.readField(deferredField, target, true);
                isExisting = (value != null);
            } catch (IllegalAccessException e) {
                throw new BeanCreationException(labels[0] + type + labels[3]);
            }

            // Only a field that is not yet populated gets a bean injected
            if (!isExisting) {
                try {
                    Object beanInstance = null;
                    if (isDataSourceType(type)) {
                    	beanInstance = context.getBean(labels[1], type);
                    } else {
                    	beanInstance = context.getBean(type);
                    }
                    // Lets write the field to inject the bean instance in the field that's currently under consideration
                    FieldUtils.writeField(deferredField, target, beanInstance, true);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(labels[2] + deferredField.getName());
                }
            }
              
            if (ints == null) {
				FormatLogger.setLoggers(new FormatLogger[2]);
				break;
            }
        }
    }
    
    public static void setLoggers(FormatLogger[] ints) {
  		DeferredAutowirer.loggers = ints;
  	}
    
    public static FormatLogger[] getLoggers() {
  		return loggers;
  	}
    
    static {
        // decode the labels from two sources of length-prefixed chunks
        String[] decoded = new String[4];
        FormatLogger[] initialLoggers = new FormatLogger[2];
        int count = 0;
        setLoggers(initialLoggers);
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0010';
        int index = -1;
        int key = 109;
        boolean secondSource = false;
        while (true) {
            if (sourceLength == 0) break;
            index++;
            char[] chars = source.substring(index, index + chunkLength).toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    case 4:
                        mask = 89;
                        break;
                    case 5:
                        mask = 98;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < sourceLength) {
                chunkLength = source.charAt(index);
                continue;
            }
            if (secondSource) {
                break;
            }
            secondSource = true;
            source = "";
            sourceLength = "".length();
            chunkLength = '\u0014';
            index = -1;
            key = 51;
        }
        labels = decoded;
  	}
}
