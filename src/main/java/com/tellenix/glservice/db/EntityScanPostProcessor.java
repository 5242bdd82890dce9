/*
 * Registers persistence classes by scanning the classpath. Classes annotated @Entity are taken
 * from the first table package and classes annotated @Converter from the second. Both sets are
 * added as managed class names, and the unit is then limited to listed classes. The package names
 * come from a table decoded in the static initializer.
 */
package com.tellenix.glservice.db;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.Converter;
import javax.persistence.Entity;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.orm.jpa.persistenceunit.MutablePersistenceUnitInfo;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;

/**
 * Adds the scanned entity and converter classes to the persistence unit and excludes all unlisted classes.
 */
public class EntityScanPostProcessor implements PersistenceUnitPostProcessor {

    /**
     * Index 0 is the entity package and index 1 the converter package.
     */
    private final static String[] scanPackages;

    /**
     * The scanner is built without default filters, so only the given annotation filter selects
     * classes. Names follow the scanner's set order and are not sorted.
     */
    private final static List<String> scanForClasses(final String basePackages, final Class<? extends Annotation> forClass) {
        final List<String> classNames = new ArrayList<>();
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(forClass));
        final Set<BeanDefinition> components = scanner.findCandidateComponents(basePackages);
        for (BeanDefinition component : components)
            classNames.add(component.getBeanClassName());

        return classNames;
    }

    @Override
    public void postProcessPersistenceUnitInfo(final MutablePersistenceUnitInfo pui) {
        // Scanning runs again on each call, so repeated post-processing adds the names again.
        for (String forEntityClassName : scanForClasses(scanPackages[0], Entity.class))
            pui.addManagedClassName(forEntityClassName);

        for (String forConverterClassName : scanForClasses(scanPackages[1], Converter.class))
            pui.addManagedClassName(forConverterClassName);

        // From here on, classes not listed in the unit are not managed, so an entity outside the
        // scanned packages must be listed some other way.
        pui.setExcludeUnlistedClasses(true);
    }

    static {
        // Single-part decode with key 51 and a first chunk of 30 characters; the character after
        // each chunk gives the next length.
        String[] decoded = new String[2];
        int i = 0;
        String s = "";
        char c = 30;
        int j = -1;
        while (!s.isEmpty()) {
            j++;
            char[] cs = s.substring(j, j + c).toCharArray();
            int k = cs.length;
            int l = 0;
            while (k > l) {
                char current = cs[l];
                int i1;
                switch (l % 7) {
                    case 0:
                        i1 = 12;
                        break;
                    case 1:
                        i1 = 16;
                        break;
                    case 2:
                        i1 = 36;
                        break;
                    case 3:
                        i1 = 23;
                        break;
                    case 4:
                        i1 = 105;
                        break;
                    case 5:
                        i1 = 122;
                        break;
                    case 6:
                    default:
                        i1 = 50;
                }
                current = (char) (current ^ (51 ^ i1));
                cs[l] = current;
                l++;
            }
            decoded[(i++)] = new String(cs).intern();
            j += c;
            if (j < s.length()) {
                c = s.charAt(j);

            } else {
                break;
            }
        }
        scanPackages = decoded;
    }
}
