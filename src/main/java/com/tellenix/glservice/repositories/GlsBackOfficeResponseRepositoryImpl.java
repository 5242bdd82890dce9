/*
 * Implements the custom save and delete methods by casting the interface type to its JPA entity
 * class and passing it to the injected Spring Data repository.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsBackOfficeResponseEntity;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseRepositoryCustom;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsBackOfficeResponseRepositoryImpl
  implements GlsBackOfficeResponseRepositoryCustom
{
  /**
   * Injected proxy of the repository interface itself; the methods below cast to the entity type
   * and then call it.
   */
  @Autowired
  private GlsBackOfficeResponseRepository repository;

  private static int[] buffer;
  static
  {
    if (getBuffer() == null)
    {
      setBuffer(new int[2]);
    }
  }


  /**
   * Only GlsBackOfficeResponseEntity instances are accepted, so any other implementation of the
   * interface fails the cast with ClassCastException before the database is reached; it returns
   * the instance the repository saved.
   */
  @Override
  public GlsBackOfficeResponse save(GlsBackOfficeResponse entity)
  {
    return repository.save((GlsBackOfficeResponseEntity)entity);
  }

  /**
   * The same cast rule as save applies: the argument must be the JPA entity type.
   */
  @Override
  public void delete(GlsBackOfficeResponse response)
  {
    repository.delete((GlsBackOfficeResponseEntity)response);
  }

  @SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
  public static void setBuffer(int[] buffer)
  {
    GlsBackOfficeResponseRepositoryImpl.buffer = buffer;
  }

  @SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
  public static int[] getBuffer()
  {
    return buffer;
  }
}
