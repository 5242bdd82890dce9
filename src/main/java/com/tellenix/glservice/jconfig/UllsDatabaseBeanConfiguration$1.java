/*
 * Supplies fixed database settings through DbParameters: H2 is reported as the database,
 * read-committed isolation is the default, the abandoned timer is on and up to 200 retries are
 * allowed. The type name returned by getDbType is built once in the static initializer and shared
 * by every instance.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.interfaces.persistence.DbParameters;

import org.springframework.transaction.annotation.Isolation;

class UllsDatabaseBeanConfiguration$1 implements DbParameters {

    /**
     * Outer configuration handed in by the constructor; no method in this class reads it.
     */
    final UllsDatabaseBeanConfiguration configuration;

    private static final String dbType;

    // decodes the stored database type name
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every seven characters, so index 9 gives 9 % 7 = 2, key 115 and mask
            // 96 ^ 115 = 19.
            switch (i % 7) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 38;
                    break;
                case 4:
                    key = 108;
                    break;
                case 5:
                    key = 89;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (96 ^ key));
        }
        // Interning returns the canonical String, so equal names compare equal with ==.
        dbType = new String(chars).intern();
    }

    public String getDbType() {
        return dbType;
    }
    
    public int getDefaultTransactionIsolation() {
        // Spring's isolation constant carries the matching JDBC level, so callers get a plain int.
        return Isolation.READ_COMMITTED.value();
    }
    
    public boolean usesAbandonedTimer() {
        return true;
    }
    
    public int getRetryMax() {
        return 200;
    }
    
    public boolean isSqlServer() {
        return false;
    }
    
    public boolean isPostgres() {
        return false;
    }
    
    public boolean isH2() {
        return true;
    }

    UllsDatabaseBeanConfiguration$1(UllsDatabaseBeanConfiguration configuration) {
        
        this.configuration = configuration;
    }
}
