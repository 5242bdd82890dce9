package com.tellenix.glservice.interceptors;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;

import java.io.Serializable;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.lang.NonNull;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.TransactionAnnotationParser;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;

/**
 * <p>TransactionAnnotationParser implementation that recognizes a custom
 * {@link LicensingTransaction} annotation.</p>
 */
class LicensingTransactionAnnotationParser implements TransactionAnnotationParser, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private static final String[] attributeNames;

    /*
     * (non-Javadoc)
     * @see org.springframework.transaction.annotation.TransactionAnnotationParser#parseTransactionAnnotation(java.lang.reflect.AnnotatedElement)
     */
    @Override
    public TransactionAttribute parseTransactionAnnotation(@NonNull AnnotatedElement ae) {        
        AnnotationAttributes attributes = AnnotatedElementUtils.getMergedAnnotationAttributes(ae, LicensingTransaction.class.getName());
        if (attributes != null) {
            return createTransactionAttribute(attributes);
        }
        return null;
    }
    
    /**
     * Returns the isolation value of the attributes.
     */
    private int isolationLevel(AnnotationAttributes attributes) {
        return attributes.getNumber(attributeNames[0]).intValue();
    }
    
    protected TransactionAttribute createTransactionAttribute(AnnotationAttributes attributes) {
        
        RuleBasedTransactionAttribute training = new RuleBasedTransactionAttribute();
        BaseEntity[] strings3 = GlsUsageEntity.getSharedEntities();
        
        // an attribute whose name is absent keeps the default, which is the annotation's default
        if (attributeNames[1] != null) training.setPropagationBehavior(((Propagation) attributes.getEnum(attributeNames[1])).value());
        if (attributeNames[0] != null) training.setIsolationLevel(isolationLevel(attributes));
        if (attributeNames[2] != null) training.setTimeout(attributes.getNumber(attributeNames[2]).intValue());
        if (attributeNames[3] != null) training.setReadOnly(attributes.getBoolean(attributeNames[3]));
            
        List<RollbackRuleAttribute> rbRules = new ArrayList<>();
        rbRules.add(new RollbackRuleAttribute(Exception.class));

        training.getRollbackRules().addAll(rbRules);
        
        if (strings3 == null) {
            BaseEntity.setSharedStrings(new String[5]);
        }
        return training;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof LicensingTransactionAnnotationParser);
    }

    @Override
    public int hashCode() {
        return LicensingTransactionAnnotationParser.class.hashCode();
    }

    LicensingTransactionAnnotationParser() {
    }
    
    // Decodes the attribute keys used above.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        decode: while (true) {
            int key = 68;
            position++;
            if (position + chunkLength > encodedLength) { attributeNames = decoded; break; }
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int ix = 0; ix < chars.length; ix++) {
                    int salt;
                    switch (ix % 7) {
                        case 0:
                            salt = 48;
                            break;
                        case 1:
                            salt = 21;
                            break;
                        case 2:
                            salt = 98;
                            break;
                        case 3:
                            salt = 122;
                            break;
                        case 4:
                            salt = 104;
                            break;
                        case 5:
                            salt = 109;
                            break;
                        default:
                            salt = 34;
                            break;
                    }
                    chars[ix] = (char) (chars[ix] ^ (key ^ salt));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        attributeNames = decoded;
                        break decode;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue decode;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u0007';
                        position = -1;
                        break;
                }
                key = 65;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
}
