package com.tellenix.glservice.entities;

import java.util.Date;
import java.util.StringJoiner;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An Entity representing a GLS Startup Task
 */
@Entity
@Table(name = "gls_startup_tasks")
public class GlsStartupTaskEntity extends BaseEntity {
    
    @Column(name = "task", unique = true)
    private String task;

    @Column(name = "succeeded")
    private boolean succeeded;

    @Column(name = "updated_time")
    private Date runAt;

    static final long serialVersionUID = -1979667740133817219L;

    private static final String[] STRINGS;

    // Decodes the packed string table; every segment after the first is preceded by its length.
    static {
        String[] decoded = new String[10];
        int count = 0;
        String[] packed = { "", "" };
        char[] firstLengths = { '\t', '\u0006' };
        int[] keys = { 124, 31 };
        int[] masks = { 56, 105, 6, 95, 72, 3, 93 };
        for (int part = 0; part < packed.length; part++) {
            String data = packed[part];
            int length = data.length();
            char segmentLength = firstLengths[part];
            int offset = 0;
            while (length > 0) {
                char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    chars[index] = (char) (chars[index] ^ (keys[part] ^ masks[index % 7]));
                }
                decoded[count++] = new String(chars).intern();
                offset += segmentLength;
                if (offset >= length) {
                    break;
                }
                segmentLength = data.charAt(offset);
                offset++;
            }
        }
        STRINGS = decoded;
    }

    public String getTask() {
        return task;
    }
    public void setTask(final String task) {
        this.task = task;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }
    public void setSucceeded(final boolean succeeded) {
        this.succeeded = succeeded;
    }

    public Date getRunAt() {
		return runAt;
	}
    public void setRunAt(final Date runAt) {
		this.runAt = runAt;
	}

    @Override
    public String toString() {
        return new StringJoiner(STRINGS[7], GlsStartupTaskEntity.class.getSimpleName() + "", "")
            .add(STRINGS[6] + task + "")
            .add(STRINGS[5] + succeeded)
            .add(STRINGS[8] + runAt)
            .toString();
    }

}
