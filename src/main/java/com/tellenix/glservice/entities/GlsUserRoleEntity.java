package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;

import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "gls_user_role")
public class GlsUserRoleEntity extends BaseEntity implements GlsUserRole {
  private static final long serialVersionUID = -2780130306608179434L;

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST, targetEntity = GlsUserEntity.class)
  @JoinColumn(name = "username", nullable = false)
  private GlsUser user = null;

  @Column(name = "role")
  private String role = null;
  
  @Column(name = "tenant_id")
  private String tenantId;

  private static final String[] STRINGS;

  static {
    String[] strings = new String[7];
    int count = 0;
    count = decode("", '\u0004', 56, strings, count);
    decode("", '\b', 80, strings, count);
    STRINGS = strings;
  }

  // Reads length-prefixed chunks from data and stores each decoded chunk in target, starting at count.
  private static int decode(String data, int firstLength, int key, String[] target, int count) {
    int length = firstLength;
    int pos = -1;
    if (data.isEmpty()) {
      return count;
    }
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + length).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 49;
            break;
          case 1:
            mask = 71;
            break;
          case 2:
            mask = 115;
            break;
          case 3:
            mask = 9;
            break;
          case 4:
            mask = 64;
            break;
          case 5:
            mask = 90;
            break;
          default:
            mask = 98;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
      target[count++] = new String(chars).intern();
      pos += length;
      if (pos >= data.length()) {
        return count;
      }
      length = data.charAt(pos);
    }
  }
  
  public String getTenantId() {
    return this.tenantId;
  }

  public void save(DbService dbService) {
    dbService.saveUserRole(this);
  }

  public GlsUser getUser() {
    return this.user;
  }
  
  public String getRole() {
    return this.role;
  }
  
  public void setUser(GlsUser user) {
    this.user = user;
    this.tenantId = user.getTenantId();
  }
  
  public void setRole(String role) {
    this.role = role;
  }

  public GlsUserRoleEntity() {}
  
  protected GlsUserRoleEntity(String role) {
    this.role = role;
  }
  
  @Override
  public int hashCode() {
    return Objects.hash(role);
  }

  @Override
  public boolean equals(Object obj) {
    if(obj == this) return true;
    if(obj instanceof GlsUserRoleEntity) {
      GlsUserRoleEntity ur = (GlsUserRoleEntity)obj;
      return Objects.equals(this.role, ur.role);
    }
    return false;
  }
  
  @Override
  public String toString() {
    return STRINGS[4]+role+"";
  }
}
