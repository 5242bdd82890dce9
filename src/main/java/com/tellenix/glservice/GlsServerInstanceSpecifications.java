package com.tellenix.glservice;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.interfaces.FilterCriterion;
import com.tellenix.glservice.types.FilterField;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.domain.Specification;

public class GlsServerInstanceSpecifications {

    private static BaseEntity[] entities = null;

    private static final Map<FilterField, SpecificationFactory> handlersByField;

    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u001e';
        int offset = -1;
        setEntities((BaseEntity[]) null);

        outer:
        while (true) {
            int key = 36;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int mode = -1;

            while (true) {
                char[] chars = chunk.toCharArray();

                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 51;
                            break;
                        case 1:
                            mask = 31;
                            break;
                        case 2:
                            mask = 92;
                            break;
                        case 3:
                            mask = 5;
                            break;
                        case 4:
                            mask = 93;
                            break;
                        case 5:
                            mask = 67;
                            break;
                        default:
                            mask = 55;
                            break;
                    }

                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }

                String value = new String(chars).intern();
                decoded[count++] = value;
                offset += chunkLength;

                if (mode == 0) {
                    if (offset >= encodedLength) {
                        strings = decoded;
                        handlersByField = new HandlerRegistry();
                        break outer;
                    }
                    chunkLength = encoded.charAt(offset);
                } else {
                    if (offset < encodedLength) {
                        chunkLength = encoded.charAt(offset);
                        continue outer;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u000b';
                    offset = -1;
                }

                key = 59;
                offset++;
                chunk = encoded.substring(offset, offset + chunkLength);
                mode = 0;
            }
        }
    }

    public static void setEntities(BaseEntity[] value) {
        entities = value;
    }

    public static BaseEntity[] getEntities() {
        return entities;
    }

    private static Exception wrapFault(Exception e) {
        return e;
    }

    private static Specification<GlsServerInstanceEntity> enterpriseMatch(String enterpriseId) {
        return (Specification<GlsServerInstanceEntity> & Serializable) (root, query, builder) -> builder.equal(root.get(strings[8]), enterpriseId);
    }

    public static Specification<GlsServerInstanceEntity> buildSpecification(final String enterpriseId, List<FilterCriterion> filters) throws LicensingFault {
        BaseEntity[] currentEntities = getEntities();
        Specification spec = Specification.where(enterpriseMatch(enterpriseId));
        if (filters != null) {
            Iterator<FilterCriterion> iterator = filters.iterator();

            while (iterator.hasNext()) {
                FilterCriterion filter = iterator.next();
                if (handlersByField.containsKey(filter.getField())) {
                    spec = spec.and(handlersByField.get(filter.getField()).create(filter.getValue()));
                    if (currentEntities == null) {
                        continue;
                    }
                }

                // No handler is registered for this filter field.
                throw new LicensingFault(strings[3], new Object[]{filter.getField().name()});
            }
        }

        if (BaseEntity.getSharedStrings() != null) {
            setEntities(new BaseEntity[5]);
        }
        return spec;
    }
}
